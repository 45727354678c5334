package shapes;

/** Never instantiated: RTA must not reach its run(). */
public class LoudWorker extends Worker {
    public void run() {
        System.out.println("LOUD WORKER RUNS");
    }
}
