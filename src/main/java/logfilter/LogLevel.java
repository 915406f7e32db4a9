package logfilter;

/**
 * Valid logging levels. The logging levels are ordered by value, i.e. {@code finest <
 * throwing < finer < fine < info < warning < severe}
 * 
 * 
 */
enum LogLevel {
    /**
     * Declaration order is the removal order used by compareTo. Names must equal Logger method
     * names, because calls are matched by name.
     */
    finest, throwing, finer, fine, info, warning, severe
}
