/*
 * Child's constructor holds an implicit super() call to Parent's parameterless constructor.
 */
package finds;

public class Child extends Parent {
    public Child() {
    }
}
