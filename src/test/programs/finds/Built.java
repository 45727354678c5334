/*
 * Only Built is instantiated, so Built() reaches its mark, while Other's field and Later.m must
 * stay unreached.
 */
package finds;

/** Never instantiated. */
class Other {
    int x = Mark.fieldOfOtherType();
}

public class Built {
    Built() {
        new Runnable() {
            public void run() {
            }
        };
        Mark.afterAnonymousInConstructor();
    }
}

/** Never instantiated. */
class Later {
    void m() {
        Mark.methodOfLaterType();
    }
}
