package com.rennolix.tjp.activity;

import com.rennolix.tjp.base.BaseProjectShareFragmentActivity;

/** The launcher: the share screen as the base class makes it. */
public class MainActivity extends BaseProjectShareFragmentActivity {
}
