// Stands in for the WebView renderer, which Robolectric lacks: the content height that a laid-out
// page would have, and the zoom steps taken (zoomIn adds one, zoomOut takes one away).
package nikita.kultin.cbookfs;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererShadow extends ShadowWebView {
	static int contentHeight;
	static int zoomSteps;

	@Implementation
	protected int getContentHeight() {
		return contentHeight;
	}

	@Implementation
	protected boolean zoomIn() {
		zoomSteps++;
		return true;
	}

	@Implementation
	protected boolean zoomOut() {
		zoomSteps--;
		return true;
	}
}
