/*
 * Guards entry to MainActivity with a password. A successful login within the last hour, kept as
 * loginTime in preferences, skips straight to MainActivity and closes this screen. Otherwise the
 * stored time is reset to 0, and the user enters a password and submits it with the keyboard
 * action or the button. done() posts it through CoreHttpUtil. When the reply lacks the
 * wrong-password text, done() stores the login time and opens MainActivity.
 */
package bletest.ruicher.com;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bletest.ruicher.com.util.LsToast;
import bletest.ruicher.com.util.PreferenceUtil;
import bletest.ruicher.com.util.StringUtil;

import com.ixrelix.core.net.CoreBaseListener;
import com.ixrelix.core.net.CoreHttpUtil;
import com.ixrelix.core.net.CoreRequestParams;
import com.ixrelix.core.utils.LogUtils;

public class SplashActivity extends BaseActivity implements View.OnClickListener{
    private TextView textView;
    private EditText editText;
    private Button btn;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        textView = findViewById(R.id.activity_splash_text);
        editText = findViewById(R.id.activity_splash_password);
        btn = findViewById(R.id.activity_splash_button);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // Submits on the keyboard's send or done action, or on a hardware Enter press. The
                // event is null for keyboard actions, hence the null check, and only ACTION_DOWN
                // counts, so one press submits once.
                if (keyCode == EditorInfo.IME_ACTION_SEND ||
                        keyCode == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                event.getAction() == KeyEvent.ACTION_DOWN) {
                    done();
                    return true;
                }
                return false;
            }
        });
        // getVersionName returns an empty string on failure, which leaves just the "v" in the
        // title.
        textView.setText("示例测试工具 v"+getVersionName());

        // 检查时间是否在1小时内
        long loginTime = PreferenceUtil.getLong("loginTime");
        // Skips login when less than an hour (3,600,000 ms) has passed since the stored time. A
        // reset value of 0 fails this, because the current time in milliseconds is far larger.
        if(System.currentTimeMillis()-loginTime<60*60*1000){
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            this.finish();
        }else{
            PreferenceUtil.putLong("loginTime",0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_splash_button:{
                done();
                break;
            }
        }
    }


    private void done(){
        // An empty password is refused locally, without a network call.
        if(StringUtil.isEmpty(editText)){
            LsToast.show("密码不能为空");
        }else{
            CoreRequestParams params = new CoreRequestParams();
            params.put("password",editText.getText().toString().trim());
            CoreHttpUtil.post(params,"https://service.example/socket/login",new CoreBaseListener(){
                @Override
                public void onComplete(String context) {
                    try {
                        LogUtils.e("BaseActivity",context);
                        // Any reply that does not contain the wrong-password text counts as a
                        // successful login.
                        if(context.indexOf("密码错误")>=0){
                            LsToast.show(context);
                        }else {
                            PreferenceUtil.putLong("loginTime",System.currentTimeMillis());
                            Intent intent = new Intent();
                            intent.setClass(SplashActivity.this, MainActivity.class);
                            SplashActivity.this.startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String err) {
                    // Network or server errors are only shown as a toast, and the user stays on
                    // this screen to retry.
                    LsToast.show(err);
                }
            });
        }
    }

    private String getVersionName(){
        String versionName = "";
        try{
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        }catch(Exception e){
            e.printStackTrace();
        }
        return versionName;

    }

}
