/*
 * Checked exception holding only a message; ASTManager wraps JavaModelException messages in it.
 */
package selrizo.internal.types;

public class SelrizoTypesException extends Exception {
    
    /**
     * Only the message text travels; no cause is chained.
     */
    public SelrizoTypesException(String message){
        super(message);
    }
}
