/*
 * Declares an explicit parameterless constructor, reached from main and implicitly from Child.
 */
package finds;

public class Parent {
    public Parent() {
    }
}
