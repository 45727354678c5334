/*
 * Abstract shape type; Main sums area() through it, and each subclass supplies the formula.
 */
package shapes;

public abstract class Shape {
    public abstract double area();
}
