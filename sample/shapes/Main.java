package shapes;

/**
 * Sample program for the call graph: calls through the abstract Shape, a static call,
 * and a Runnable handed to a Thread and started.
 */
public class Main {
    public static void main(String[] args) {
        System.out.println("A triangle has " + Triangle.sides() + " sides");
        Shape[] shapes = new Shape[2];
        shapes[0] = new Circle(1.0);
        shapes[1] = new Square(2.0);
        double total = 0;
        for (int i = 0; i < shapes.length; i++) {
            Shape s = shapes[i];
            total = total + s.area();
        }
        System.out.println("Total area: " + total);
        Thread t = new Thread(new Worker());
        t.start();
    }
}
