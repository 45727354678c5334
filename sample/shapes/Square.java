/*
 * A Shape whose area is its side squared, so a side of 2.0 gives 4.0.
 */
package shapes;

public class Square extends Shape {
    private double side;

    public Square(double side) {
        this.side = side;
    }

    public double area() {
        return side * side;
    }
}
