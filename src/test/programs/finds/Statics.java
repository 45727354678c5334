/*
 * A static field comes before touch(), and never() must stay unreached because nothing calls it.
 */
package finds;

public class Statics {
    static int count = 1;

    static void touch() {
    }

    /** Never called. */
    void never() {
        Mark.methodAfterStaticField();
    }
}
