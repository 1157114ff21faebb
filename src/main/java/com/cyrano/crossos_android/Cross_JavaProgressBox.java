package com.cyrano.crossos_android;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class Cross_JavaProgressBox
{
	Cross_JavaProgressBox(Activity pActivity, Runnable rpPositive, Runnable rpNegative) {}
	public void CleanUp() {}
	public void setBackgroundImage(Activity pActivity, String strPathToAsset) {}
	public void setText(Activity pActivity, String strText) {}
	public void setTextFromResources(Activity pActivity, String strResID, String strAppend) {}
	public void setProgress(Activity pActivity, int iProgress) {}
	public void setIndeterminate(boolean bNewState) {}
	public void setPositiveEnabled(boolean bNewState) {}
	public void setNegativeEnabled(boolean bNewState) {}
	public void setNewPosRunnable(Runnable rpPositive) {}
	public void setNewNegRunnable(Runnable rpNegative) {}
	public void setNewPosButtonTextFromRes(Activity pActivity, String strResID) {}
	public void setNewNegButtonTextFromRes(Activity pActivity, String strResID) {}
}
