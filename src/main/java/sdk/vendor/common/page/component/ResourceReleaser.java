package sdk.vendor.common.page.component;

/**
 * Releases a page helper (HeaderHelper or SliderHelper); null is ignored.
 */
public final class ResourceReleaser {
    private ResourceReleaser() {
    }

    public static void release(Object helper) {
        if (helper instanceof HeaderHelper) {
            ((HeaderHelper) helper).release();
        } else if (helper instanceof SliderHelper) {
            ((SliderHelper) helper).release();
        }
    }
}
