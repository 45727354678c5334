/*
 * A Runnable that prints one line; Main hands it to a Thread and starts it.
 */
package shapes;

public class Worker implements Runnable {
    public void run() {
        System.out.println("Worker runs");
    }
}
