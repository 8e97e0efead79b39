package com.melvovio.app.loopdcontainer;

import com.melvovio.app.ExtrasActivity;

/**
 * The Loopd container's access-code screen, opened by startup with the launch's extras.
 */
public class LoopdAccessCodeActivity extends ExtrasActivity {
}
