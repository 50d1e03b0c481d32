/*
 * A screen task that, when shown, stops polling and sends one resource request for a name and a
 * content type under a fresh sequence number. When hidden, it cancels the scheduled task with that
 * same number. The ValueHolder's first field carries the sequence number, and its value is set to
 * 2 on show and to 3 on hide.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;


final class ResourceTask implements Screen {
    private ValueHolder request;
    private ObjectList contentTypes = new ObjectList();
    private String resourceName;
    private ResourceHandler client;

    protected ResourceTask(final String resourceName, final String contentType, final ResourceHandler client) {
        contentTypes.add(contentType);
        this.resourceName = resourceName;
        request = new ValueHolder();
        // The sequence number is taken once per task, so onShow and onHide refer to the same
        // request.
        request.first = Z7Socrates.nextSequence();
        this.client = client;
    }

    public final void onShow() {
        Z7Socrates.getInstance().getPoller().stop();
        ResourceHandler.getLog().trace("running Resource task");
        request.setValue(2);
        ResourceHandler.getLog().debug(new StringBuffer().append("Sending resource info request for ").append(this.resourceName).append(" contentTypes:").append(contentTypes).append(" brand identifier:").append(Z7Socrates.settings.brandId).toString());
        try {
            this.client.sendResourceRequest(request.first, this.resourceName, Z7Socrates.settings.brandId, Z7Socrates.getInstance().getAppProperty("locales"), this.contentTypes);
			return;
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    public final void setData(final Object data) {
        
    }

    public final void onHide() {
        ResourceHandler.getLog().trace("ResourceTask cancel");
        request.setValue(3);
        TaskScheduler.getInstance().cancelTask(request.first);
    }

    public final ValueHolder getModel() {
        return request;
    }

    /**
     * Always reports zero.
     */
    public final int getCount() {
        return 0;
    }
}
