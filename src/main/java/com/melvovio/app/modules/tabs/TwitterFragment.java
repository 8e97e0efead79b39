package com.melvovio.app.modules.tabs;

/**
 * The Twitter tab: its page in a web view, like the other social networks.
 */
public class TwitterFragment extends SocialWebFragment {
}
