package kr.co.galnevia.galnevia;

/**
 * Child web window of the bridge's open(url, title[, refresh]) and openNotice(url, title, parentUrl):
 * the main screen's WebView and bridge on "url", "title" in the bar. Back with no page history left
 * ends it as the page's close() does, or as closeAndParentMove(parentUrl) when it was given one.
 */
public class openWebView extends MainActivity {

    @Override
    protected void start() {
        setTitle(getIntent().getStringExtra("title"));
        mWeb.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        String parentUrl = getIntent().getStringExtra("parentUrl");
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else if (parentUrl == null || parentUrl.isEmpty()) {
            mWebViewInterface.close();
        } else {
            mWebViewInterface.closeAndParentMove(parentUrl);
        }
    }
}
