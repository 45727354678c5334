/*
 * Empty static targets; whether each one is reached shows which code the analysis scanned.
 */
package finds;

public class Mark {
    static int fieldOfOtherType() {
        return 0;
    }

    static void afterAnonymousInMain() {
    }

    static void afterAnonymousInConstructor() {
    }

    static void methodOfLaterType() {
    }

    static void methodAfterStaticField() {
    }
}
