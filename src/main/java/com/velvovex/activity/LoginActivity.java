/*
 * Lets a user sign in with a phone number and password, and routes them to registration or
 * password recovery. A click on the login button first checks the input. It then builds a JSON
 * request and passes it with the Handler to VolleyNet.newLoadRequest. The Handler receives the
 * response JSONObject and acts on its "result" code. On success it stores the session in the
 * "qingniu" preferences, which LeadActivity later reads. It also inserts the account row into the
 * local user table.
 */
package com.velvovex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {

    private Button login;
    private TextView forgetPassword;
    private TextView register;
    private EditText et_phone;
    private EditText et_password;
    private String phone;
    private String password;
    private SharedPreferences sp;
    /**
     * Receives the login response as a JSONObject in msg.obj; the same instance is passed to
     * VolleyNet, so it must exist before the first click.
     */
    private Handler handler;
    private CustomProgress dialog;
    /**
     * Device identifier sent with each login; it persists across runs only once a successful login
     * saves it.
     */
    private String imsi="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);//隐藏手机状态栏
        setContentView(R.layout.login_activity);
        init();
        //请求读取手机状态权限
        requestPerssion();
        MyApp.getInstance().addActivity(this);
    }

    private void init() {

        sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject object = (JSONObject) msg.obj;
                System.out.println(">>>>>>" + object);
                try {
                    // Dismisses the "logging in" dialog before any branch runs, so a JSONException
                    // from a missing "result" field still leaves the dialog closed.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Result codes: 1 unknown account, 3 wrong password, 2 unregistered, 5 bound
                    // to another phone, 4 success, Action.NETERRER network failure; anything else
                    // shows a generic failure.
                    if (1 == object.getInt("result")) {
                        Toast.makeText(LoginActivity.this, "帐号不存在，请联系管理员登记添加权限", Toast.LENGTH_SHORT).show();
                    } else if (3 == object.getInt("result")) {
                        Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                    } else if (2 == object.getInt("result")) {
                        // Shows the notice and, 1000 ms later on the Timer's own thread, dismisses
                        // it and opens RegisterActivity; cancelling inside the task ends that
                        // Timer's thread.
                        final CustomWarnProgress warnProgress = CustomWarnProgress.show(LoginActivity.this, "帐号未注册", true, null);
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (warnProgress != null) {
                                    warnProgress.dismiss();
                                }
                                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                                timer.cancel();
                            }
                        };

                        timer.schedule(task, 1000);
                    } else if (5 == object.getInt("result")) {
                        // Same one-second notice as code 2, but it sends the user to
                        // FindPasswordActivity to verify the number.
                        final CustomWarnProgress warnProgress = CustomWarnProgress.show(LoginActivity.this, "帐号已被其他手机绑定，请验证后登录", true, null);
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (warnProgress != null) {
                                    warnProgress.dismiss();
                                }
                                //跳转至找回密码界面
                                startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
                                timer.cancel();
                            }
                        };

                        timer.schedule(task, 1000);
                    } else if (4 == object.getInt("result")) {
                        // Saves name, phone, identifier, id "0" and login = 1. The login flag is
                        // what sends LeadActivity.checkLogin to MainActivity on the next launch.
                        sp.edit().putString("name", object.getString("name")).commit();
                        sp.edit().putString("phone", phone).commit();
                        sp.edit().putString("imsi",imsi).commit();
                        sp.edit().putString("id", "0").commit();
                        sp.edit().putInt("login", 1).commit();
                        // the account's local row, which GetPhone/GetUser (MainL/MainSPP) read; a kept row stays
                        SQLiteDatabase db = new DbHelper(LoginActivity.this, "qingniu", null, DbHelper.version).getWritableDatabase();
                        // "insert or ignore" keeps an existing row, so the name and password
                        // stored on a first login are not updated by later ones.
                        db.execSQL("insert or ignore into user(phone,name,password) values(?,?,?)", new Object[]{phone, object.getString("name"), password});
                        db.close();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    } else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
                        // Only shows a brief notice dismissed after 800 ms; the user stays on this
                        // screen to retry.
                        final CustomWarnProgress warnProgress = CustomWarnProgress.show(LoginActivity.this, "网络连接失败", true, null);
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (warnProgress != null) {
                                    warnProgress.dismiss();
                                }
                                timer.cancel();
                            }
                        };

                        timer.schedule(task, 800);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };

        // Reuses the identifier saved by the last successful login. If it is blank, for example on
        // a fresh install, a new random UUID is made for this session only.
        imsi = sp.getString("imsi", "");
        //为空时使用随机标识符
        if (StringUtils.isBlank(imsi)){
            imsi = UUID.randomUUID().toString();
        }

        login = (Button) findViewById(R.id.bt_login);
        forgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        register = (TextView) findViewById(R.id.tv_register);
        et_phone = (EditText) findViewById(R.id.et_user_name);
        et_password = (EditText) findViewById(R.id.et_password);

        // Prefills the phone field with the last successful login's number, or leaves it empty.
        et_phone.setText(sp.getString("phone", ""));

        //注册
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(LoginActivity.this, RegisterActivity.class));
            }
        });

        //跳转忘记密码
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(LoginActivity.this, FindPasswordActivity.class));
            }
        });


        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = et_phone.getText().toString();
                password = et_password.getText().toString();

                // Checks run in order: blank fields, phone format via Patern.isMobileNO, then
                // length. A password of "12345" passes the first two but is rejected as shorter
                // than six.
                if (StringUtils.isBlank(phone) || StringUtils.isBlank(password)) {
                    Toast.makeText(LoginActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
                } else {

                    if (Patern.isMobileNO(phone)) {
                        if (password.length() >= 6) {
                            //网络请求
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("phone", phone);
                                // The password is sent Base64-encoded rather than as plain text.
                                // With Base64.DEFAULT a trailing newline is included, e.g.
                                // "abcdef" becomes "YWJjZGVm\n".
                                obj.put("pass", new String(Base64.encode(password.getBytes(), Base64.DEFAULT)));
                                obj.put("version", ForceCloseHandler.packageCode(LoginActivity.this));
                                obj.put("imsi",imsi);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The progress dialog is shown right after the request is queued;
                            // handleMessage dismisses it whichever result arrives.
                            VolleyNet.newLoadRequest(LoginActivity.this, LoginActivity.this.handler, obj, Action.LOGINNEW, "loginV2");
                            dialog = CustomProgress.show(LoginActivity.this, "正在登录中...", false, null);
                        } else {
                            Toast.makeText(LoginActivity.this, "密码小于六位数", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }


    public void requestPerssion(){
        // Runtime permission requests apply only from API 23, so older versions skip the request
        // entirely.
        if (Build.VERSION.SDK_INT>22){
            //申请读取手机状态权限
            permissionsCheck(Manifest.permission.READ_PHONE_STATE,5);
        }
    }

    /**
     * Requests the named permission with the given request code only when the package manager
     * reports it not yet granted; otherwise it does nothing.
     */
    public void permissionsCheck(String name,int code){

        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                getPackageManager().checkPermission(name, this.getPackageName()));
        if (!permission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{name},
                    code);
        }
    }



}
