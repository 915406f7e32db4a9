package logfilter;

import java.util.logging.Logger;

/**
 * A small program to run under the agent: it logs one message at each level
 * through a static Logger, then through an instance Logger that its
 * constructor sets, and once for each argument through a local Logger.
 */
class Example {

    static final Logger LOG = Logger.getLogger("example");

    private final Logger log = Logger.getLogger("example");
    private final String name;

    Example(String name) {
	this.name = name;
	// Under the info option the tests expect only the info line below to remain.
	log.fine("created " + name);
	log.info("created " + this.name);
    }

    public static void main(String[] args) {
	LOG.finest("finest");
	// Logger.throwing logs at FINER, so no option in the tests keeps it.
	LOG.throwing("Example", "main", new Exception());
	LOG.finer("finer");
	LOG.fine("fine");
	LOG.info("info");
	LOG.warning("warning");
	LOG.severe("severe");
	new Example("example");
	// The tests expect this Logger's fine call to remain even under the default warning option.
	Logger local = Logger.getLogger("example");
	for (String arg : args) {
	    local.fine(arg);
	}
	System.out.println("done");
    }
}
