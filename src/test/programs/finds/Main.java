package finds;

/** The program of the analysis' finds: what Mark is called from must or must not be reached. */
public class Main {
    public static void main(String[] args) {
        new Built();
        new Parent();
        new Child();
        Statics.touch();
        new Runnable() {
            public void run() {
            }
        };
        Mark.afterAnonymousInMain();
    }
}
