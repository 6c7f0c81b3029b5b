/*
 * Shows a swipeable four-page guide on first launch and otherwise hands control to the login or
 * main screen. onCreate reads the "isFirstRun" flag from the "qingniu" preferences. Only a stored
 * 1, which the last-page button writes, skips the guide and goes to checkLogin. checkLogin picks
 * MainActivity or LoginActivity from the "login" flag, which LoginActivity writes. When the
 * activity restarts, checkPermission asks for coarse location first. A denial shows a notice and,
 * after 5 s, opens the system settings page for the app.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velvovex.adapter.LeadPageAdapter;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;

import java.util.ArrayList;

import velvovex.com.qingniu.R;

public class LeadActivity extends Activity {


    private Button bt_click;
    /**
     * Index of the selected guide page, updated by the page-change listener and passed to
     * setImageBackground.
     */
    private int currentPosition;
    private SharedPreferences sp;
    private ViewPager viewpage;
    /**
     * Drawable ids for the guide pages; its length sets the page count, the number of indicator
     * dots and the last-page index.
     */
    private int[] viewPage_Data;
    private LinearLayout linearLayout;
    /**
     * One indicator dot per page, in page order, so tips[i] matches page i.
     */
    private ImageButton[] tips;
    /**
     * Inflated page views handed to LeadPageAdapter; filled once and reused if initViewPage runs
     * again.
     */
    ArrayList<View> viewContainter = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);//隐藏手机状态栏
        setContentView(R.layout.lead_activity);
        // The same "qingniu" file LoginActivity writes, so its "login" value decides checkLogin's
        // target here.
        sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);

        //判断是否为第一次启动
        if (checkFirstRun() == 1) {
            // Reached only when checkFirstRun returned 1, meaning the guide button was tapped on
            // an earlier run. The thread is held for 1500 ms before navigating.
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //检查是否登录
            checkLogin();
        } else {
            // A stored -1 (guide seen but button not tapped) also comes here, so the guide keeps
            // showing until the button is used.
            init();
        }
        MyApp.getInstance().addActivity(this);
    }

    private void checkLogin() {

        // A missing "login" key reads as 0, so a fresh install always goes to LoginActivity.
        if (sp.getInt("login", 0) == 1) {
            // This activity is not finished on this branch, so it stays on the back stack under
            // MainActivity, and onRestart runs when the user returns to it.
            startActivity(new Intent(LeadActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(LeadActivity.this, LoginActivity.class));
            finish();
        }

    }

    /**
     * Wires the guide button and page data, then builds the pager; it must run after
     * setContentView because it looks up views by id.
     */
    private void init() {

        bt_click = (Button) findViewById(R.id.now_click);
        viewpage = (ViewPager) findViewById(R.id.vp_lead);

        bt_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing 1 here is the only way checkFirstRun later returns 1 and skips the
                // guide.
                sp.edit().putInt("isFirstRun", 1).commit();
                startActivity(new Intent(LeadActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Four entries give pages 0 to 3, so the button appears only on page 3.
        viewPage_Data = new int[]{
                R.mipmap.pic_lead1,
                R.mipmap.pic_lead2,
                R.mipmap.pic_lead3,
                R.mipmap.pic_lead4,
        };

        initViewPage();
    }

    private void initViewPage() {
        // Guards against inflating a second set of views if this runs again, which would break the
        // one-view-per-image pairing.
        if (viewContainter.isEmpty()) {
            for (int i = 0; i < viewPage_Data.length; i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.viewpage_content, null);
                viewContainter.add(view);
            }
        }
        viewpage.setAdapter(new LeadPageAdapter(viewContainter, viewPage_Data, this));
        viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 4 images, only position 3 makes the button visible; any earlier page hides
                // it again after swiping back.
                if (position == viewPage_Data.length - 1) {
                    bt_click.setVisibility(View.VISIBLE);
                } else {
                    bt_click.setVisibility(View.INVISIBLE);
                }
                currentPosition = position;
                setImageBackground(currentPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        linearLayout = (LinearLayout) findViewById(R.id.viewGroup);
        // Sized from viewPage_Data so setImageBackground's loop covers exactly one dot per page.
        tips = new ImageButton[viewPage_Data.length];
        for (int i = 0; i < viewPage_Data.length; i++) {
            ImageButton imageView = new ImageButton(this);
            tips[i] = imageView;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imageView.setLayoutParams(new DrawerLayout.LayoutParams(20, 20));
            layoutParams.leftMargin = 20;
            layoutParams.rightMargin = 20;
            // Each dot is 20 px square with 20 px on each side, so 4 dots take 4 × (20 + 40) = 240
            // px of the row.
            layoutParams.width = 20;
            layoutParams.height = 20;
            linearLayout.addView(imageView, layoutParams);
        }
        // Highlights the first dot because onPageSelected does not fire for the initial page.
        setImageBackground(0);
    }

    /**
     * Gives the dot at index the selected image and every other dot the normal one; an index
     * outside 0..length-1 leaves all dots normal.
     */
    private void setImageBackground(int index) {

        for (int i = 0; i < tips.length; i++) {
            if (i == index) {
                tips[i].setBackgroundResource(R.mipmap.select);
            } else {
                tips[i].setBackgroundResource(R.mipmap.mornal);
            }
        }
    }

    /**
     * Returns -1 on the very first call or while the guide is unfinished, and 1 once the button
     * was tapped. Example: a fresh install reads 0, stores -1 and returns -1. After the tap stores
     * 1, the next launch returns 1.
     */
    private int checkFirstRun() {

        int isFirstRun = sp.getInt("isFirstRun", 0);
        if (isFirstRun == 0) {

            // Replaces the default 0 so later launches read -1 instead of treating every run as
            // the first.
            sp.edit().putInt("isFirstRun", -1).commit();
            return -1;
        } else {
            return isFirstRun;
        }
    }


    //检查权限
    private void checkPermission() {
        // Called from onRestart and again after a granted request; checkLogin runs only once
        // location is granted or the OS is below API 23.
        PackageManager pm = this.getPackageManager();
        //如果是6.0以上的版本，需要申请权限
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permission = (PackageManager.PERMISSION_GRANTED ==
                    pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", this.getPackageName()));
            if (!permission) {
                // Request code 1 routes the answer to case 1 of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                //检查登录
                checkLogin();
            }
        } else {
            //检查登录
            checkLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // On a grant, it re-enters checkPermission, which now finds the permission held
                // and proceeds to checkLogin.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();//再次检查权限
                } else {
                    //提示用户手动开启
                    SVProgressHUD.showWithStatus(this, "软件需要定位权限,将在5s内跳转至设置界面，请先开启所有权限");
                    // Waits 5000 ms, matching the 5 s the notice promises, then dismisses the HUD
                    // if it is still up and opens the settings page.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SVProgressHUD.isShowing(LeadActivity.this)) {
                                SVProgressHUD.dismiss(LeadActivity.this);
                            }
                            //跳转至系统设置界面
                            Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" URI scheme selects this app's own details page in the
                            // system settings.
                            mIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(mIntent);
                        }
                    }, 5000);

                }
                break;
            // Same grant-or-settings handling as case 1, with a message about phone information
            // instead of location.
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();//再次检查权限
                } else {
                    //提示用户手动开启
                    SVProgressHUD.showWithStatus(this, "软件需要手机信息,将在5s内跳转至设置界面，请先开启所有权限");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SVProgressHUD.isShowing(LeadActivity.this)) {
                                SVProgressHUD.dismiss(LeadActivity.this);
                            }
                            //跳转至系统设置界面
                            Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            mIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(mIntent);
                        }
                    }, 5000);
                }
                break;
            default:
                break;

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning here, for example back from the settings page or from MainActivity, re-runs
        // the permission check and then the login routing.
        checkPermission();
    }


}
