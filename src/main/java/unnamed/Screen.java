/*
 * Contract for screens: show and hide callbacks, incoming data, a model and a count.
 */
package unnamed;

public interface Screen {
    Boolean TRUE_VALUE = new Boolean(true);
    Boolean FALSE_VALUE = new Boolean(false);
    
    void onShow();
    void setData(Object data);
    void onHide();
    ValueHolder getModel();
    int getCount();
}
