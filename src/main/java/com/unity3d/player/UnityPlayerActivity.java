package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import selrevia.ylempire.R;

/**
 * The game's launcher activity: the Unity player is its whole content, with the launch view on
 * top of it whose wordmark rocks until the game takes over.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        View launchView = new View(this);
        launchView.setBackgroundResource(R.drawable.launch);
        mUnityPlayer.addView(launchView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mUnityPlayer);
        EtLaunchWordmarkMotion.attach(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
