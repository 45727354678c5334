package shapes;

/** Never instantiated: RTA must not reach its area(). */
public class Triangle extends Shape {
    public static int sides() {
        return 3;
    }

    public double area() {
        return 0.5;
    }
}
