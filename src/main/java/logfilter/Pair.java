package logfilter;

/**
 * Two items kept together, such as an instruction and its arguments.
 */
class Pair<T1, T2> {

    /**
     * Both items are fixed at construction; either may be null.
     */
    private final T1 item1;
    private final T2 item2;

    public Pair(T1 item1, T2 item2) {
	this.item1 = item1;
	this.item2 = item2;
    }

    public T1 getItem1() {
	return item1;
    }

    public T2 getItem2() {
	return item2;
    }
}
