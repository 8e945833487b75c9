/*
 * Builds every screen in code and rebuilds it from scratch on each change. render() saves typed
 * input into draft strings, replaces the whole view tree, and then shows either the
 * login/registration form or the connection home screen, depending on whether the shared
 * application object holds a session. Network and VPN actions go through work(), which sets the
 * shared busy flag, re-renders so controls disable, and runs the job on the app's io executor.
 * When the job ends it clears busy and, on the UI thread, either runs the completion callback or
 * re-renders and shows the error. While resumed, the application's listener triggers re-renders
 * from background updates, and a one-second handler loop keeps the resend-code countdown current.
 */
package com.drameza.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * registration picks which form auth() builds; it is set back to false after a successful
     * submit so the login form appears next.
     */
    private VPNApp app; private boolean registration; private int tab;
    /**
     * These references point into the current view tree only. render() nulls them all before
     * rebuilding, so any code that reads them must null-check first, as saveDraft does.
     */
    private LinearLayout root, content; private EditText emailField, passwordField, confirmField, codeField, inviteField; private Button sendCodeButton; private CheckBox accepted;
    /**
     * setContentView replaces every widget on each render, including renders caused only by busy
     * changes. Without these drafts, typed text and the consent tick would be lost each time.
     */
    private String draftEmail = "", draftPassword = "", draftConfirm = "", draftCode = "", draftInvite = ""; private boolean draftAccepted;
    private ScrollView homeScroll;
    /**
     * codeSentAt starts 60 s in the past, so the cooldown reads zero from launch. The runnable
     * re-posts itself every second until onDestroy removes it.
     */
    private long codeSentAt = -60_000L; private final Handler countdownHandler = new Handler(Looper.getMainLooper()); private final Runnable countdownTick = new Runnable() { @Override public void run() { updateCountdown(); countdownHandler.postDelayed(this, 1000L); } };
    /**
     * green is the accent, muted is secondary text, and ink is the dark background and the text
     * colour on light buttons.
     */
    private final int green = Color.rgb(119,239,177), muted = Color.rgb(154,180,168), ink = Color.rgb(7,23,16);
    // Remaining resend cooldown in whole seconds, rounded up
    private void updateCountdown() { if (sendCodeButton == null) return; long s = Math.max(0, (60_000L - (SystemClock.elapsedRealtime()-codeSentAt) + 999L) / 1000L); sendCodeButton.setText(s > 0 ? s + " 秒后重发" : "发送验证码"); sendCodeButton.setEnabled(s == 0 && !app.busy); sendCodeButton.setAlpha(s > 0 ? .65f : 1f); }
    /**
     * Removing the tick stops the self-reposting loop, which would otherwise keep calling
     * updateCountdown on this destroyed activity.
     */
    @Override protected void onDestroy() { countdownHandler.removeCallbacks(countdownTick); super.onDestroy(); }

    @Override public void onCreate(Bundle saved) {
        // The countdown loop is posted before the first render. updateCountdown returns early
        // while no send button exists.
        super.onCreate(saved); app = (VPNApp) getApplication(); getWindow().setStatusBarColor(ink); getWindow().setNavigationBarColor(ink); countdownHandler.post(countdownTick); render();
        // startupError is cleared after showing, so it appears only once even if onCreate runs
        // again.
        if (app.startupError != null) { alert(app.startupError); app.startupError = null; }
        // With a session, cached account data is loaded (its callback is ignored) and refresh runs
        // in the background. Without one, /auth/config decides emailRequired, which defaults to
        // true when the key is absent and controls whether registration shows the code row.
        Job job; if (app.session != null) { app.memberData.load("account", false, (data, error) -> {}); job = () -> app.refresh(); } else { job = () -> { JSONObject c = (JSONObject) app.request("/auth/config","GET",null,false); app.emailRequired = c.optBoolean("email_verification_required", true); }; }
        work(job, null);
    }
    /**
     * Re-rendering on resume picks up changes made while paused. The listener hops to the UI
     * thread and skips rendering when the activity is finishing; onPause clears it, so background
     * updates never rebuild a hidden screen.
     */
    @Override protected void onResume() { super.onResume(); if (app != null) render(); app.listener = () -> runOnUiThread(() -> { if (!isFinishing()) render(); }); }
    @Override protected void onPause() { app.listener = null; super.onPause(); }
    /**
     * Converts dp to pixels, rounding to nearest: 20 dp at density 2.625 gives 52.5 + 0.5,
     * truncated to 53 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable bg(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * add() gives each child full width (-1) and wrap-content height (-2), spacing children only
     * through a bottom margin in dp.
     */
    private TextView text(String v,int s,int color,boolean bold){TextView t=new TextView(this);t.setText(v);t.setTextSize(s);t.setTextColor(color);t.setLineSpacing(dp(3),1f);if(bold)t.setTypeface(null,Typeface.BOLD);return t;} private void add(LinearLayout p,View c,int bottom){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(bottom);p.addView(c,lp);} private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private LinearLayout card(){LinearLayout v=column();v.setPadding(dp(20),dp(20),dp(20),dp(20));GradientDrawable g=bg(Color.rgb(22,45,36),22);g.setStroke(dp(1),Color.rgb(41,65,54));v.setBackground(g);return v;}
    /**
     * A button's enabled state and dimming are fixed when it is built. This stays correct because
     * every busy change triggers a render that rebuilds all buttons.
     */
    private Button button(String label,boolean primary,Runnable a){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(16);b.setTextColor(primary?ink:green);b.setBackground(bg(primary?green:Color.rgb(22,45,36),18));b.setPadding(dp(16),dp(10),dp(16),dp(10));b.setMinHeight(dp(54));b.setEnabled(!app.busy);b.setAlpha(app.busy?.5f:1f);b.setOnClickListener(v->a.run());return b;}
    /**
     * Drafts are saved only while the auth form is on screen (emailField non-null). With no
     * confirm field the confirm draft becomes empty, while the code and invite drafts keep their
     * old values. The consent draft becomes false when no checkbox exists.
     */
    private void saveDraft(){if(emailField!=null){draftInvite=inviteField==null?draftInvite:inviteField.getText().toString();draftCode=codeField==null?draftCode:codeField.getText().toString();draftEmail=emailField.getText().toString();draftPassword=passwordField.getText().toString();draftConfirm=confirmField==null?"":confirmField.getText().toString();draftAccepted=accepted!=null&&accepted.isChecked();}}
    /**
     * The scroll offset is read before the tree is discarded and restored by a posted scrollTo,
     * which runs after layout. On API 35+ the root is padded by the system-bar insets. The scroll
     * view gets height 0 with weight 1 so the navigation bar added later keeps its space at the
     * bottom.
     */
    private void render(){int y=homeScroll==null?0:homeScroll.getScrollY();saveDraft();emailField=null;passwordField=null;confirmField=null;codeField=null;inviteField=null;sendCodeButton=null;accepted=null;root=column();GradientDrawable bgGradient=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(16,51,37),ink,Color.rgb(3,12,10)});root.setBackground(bgGradient);if(Build.VERSION.SDK_INT>=35)root.setOnApplyWindowInsetsListener((v,insets)->{Insets b=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(b.left,b.top,b.right,b.bottom);return insets;});setContentView(root);root.requestApplyInsets();ScrollView scroll=new ScrollView(this);homeScroll=scroll;scroll.setFillViewport(true);scroll.setDefaultFocusHighlightEnabled(false);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));content=column();content.setPadding(dp(24),dp(24),dp(24),dp(20));scroll.addView(content);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.brand_logo);top.addView(logo,new LinearLayout.LayoutParams(dp(44),dp(44)));LinearLayout brandBox=column();brandBox.setPadding(dp(12),0,0,0);add(brandBox,text("绿灯VPN",23,Color.WHITE,true),2);add(brandBox,text("GREEN LIGHT · 随心连接",10,green,false),0);top.addView(brandBox,new LinearLayout.LayoutParams(0,-2,1));add(content,top,20);if(app.session==null)auth();else{home();navigation();scroll.post(()->scroll.scrollTo(0,y));}}
    /**
     * Non-password fields use the email keyboard variation; codeField later overrides this with a
     * number type.
     */
    private EditText field(String hint,boolean password,String value){EditText e=new EditText(this);e.setSingleLine(true);e.setTextSize(16);e.setTextColor(Color.WHITE);e.setHintTextColor(muted);e.setHint(hint);e.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);e.setBackground(bg(Color.rgb(24,45,37),16));e.setPadding(dp(14),dp(11),dp(14),dp(11));e.setText(value);e.setEnabled(!app.busy);return e;}

    /**
     * The tab buttons save drafts before switching so input carries between forms. Send-code
     * ignores taps within 60 s of the last send, lowercases and validates the email, and on
     * success records the send time and re-renders so the countdown starts. Submit checks, in this
     * order: consent, email pattern and non-empty password, length 8–15 (registration only), then
     * matching confirmation. On success, emailField is nulled before render so saveDraft skips
     * copying the old field back, which keeps the cleared password drafts empty.
     */
    private void auth(){NativePromotions.attach(this,app,content,"auth");add(content,text(registration?"邀请好友，一路绿灯。":"欢迎回来，\n让连接更简单。",26,Color.WHITE,true),12);add(content,text("登录后选择节点，一键开启安全连接。",14,muted,false),16);LinearLayout tab=new LinearLayout(this);Button loginTab=button("登录",!registration,()->{saveDraft();registration=false;render();});Button registerTab=button("注册",registration,()->{saveDraft();registration=true;render();});tab.setPadding(dp(5),dp(5),dp(5),dp(5));tab.setBackground(bg(Color.rgb(16,38,27),18));loginTab.setTextColor(registration?muted:green);registerTab.setTextColor(registration?green:muted);loginTab.setBackground(bg(registration?Color.rgb(16,38,27):Color.rgb(40,76,55),12));registerTab.setBackground(bg(registration?Color.rgb(40,76,55):Color.rgb(16,38,27),12));tab.addView(loginTab,new LinearLayout.LayoutParams(0,dp(48),1));tab.addView(registerTab,new LinearLayout.LayoutParams(0,dp(48),1));add(content,tab,22);emailField=field("邮箱地址",false,draftEmail);add(content,text("邮箱",12,muted,false),6);add(content,emailField,14);if(registration&&app.emailRequired){add(content,text("邮箱验证码",12,muted,false),6);LinearLayout codeRow=new LinearLayout(this);codeRow.setGravity(Gravity.CENTER_VERTICAL);codeField=field("6 位验证码",false,draftCode);codeField.setInputType(InputType.TYPE_CLASS_NUMBER);codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(48),1);cp.rightMargin=dp(8);codeRow.addView(codeField,cp);sendCodeButton=button("发送验证码",false,()->{saveDraft();if(SystemClock.elapsedRealtime()-codeSentAt<60_000L)return;String email=draftEmail.trim().toLowerCase(Locale.ROOT);if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){alert("请填写有效邮箱");return;}work(()->app.request("/auth/email-code","POST",new JSONObject().put("email",email),false),()->{codeSentAt=SystemClock.elapsedRealtime();render();Toast.makeText(this,"验证码已发送，5 分钟内有效",Toast.LENGTH_LONG).show();});});sendCodeButton.setTextSize(12);sendCodeButton.setMinHeight(0);sendCodeButton.setMinimumHeight(0);sendCodeButton.setPadding(dp(4),0,dp(4),0);codeRow.addView(sendCodeButton,new LinearLayout.LayoutParams(dp(112),dp(48)));add(content,codeRow,12);updateCountdown();}passwordField=field(registration?"设置密码（8–15 个字符）":"密码",true,draftPassword);add(content,text("密码",12,muted,false),6);add(content,passwordField,14);if(registration){confirmField=field("再次输入密码",true,draftConfirm);add(content,text("确认密码",12,muted,false),6);add(content,confirmField,14);}if(registration){inviteField=field("邀请码（选填）",false,draftInvite);add(content,inviteField,14);}accepted=new CheckBox(this);accepted.setText("我已阅读并同意使用与数据说明");accepted.setTextColor(muted);accepted.setTextSize(12);accepted.setChecked(draftAccepted);add(content,accepted,8);TextView policy=text("查看使用与数据说明",12,green,false);policy.setPadding(0,dp(8),0,dp(8));policy.setOnClickListener(v->privacy());add(content,policy,18);add(content,button(app.busy?"请稍候…":registration?"创建账号 →":"登录 →",true,()->{saveDraft();if(!draftAccepted){alert("请先阅读并同意使用与数据说明");return;}if(!Patterns.EMAIL_ADDRESS.matcher(draftEmail.trim()).matches()||draftPassword.isEmpty()){alert("请填写有效邮箱和密码");return;}if(registration&&(draftPassword.length()<8||draftPassword.length()>15)){alert("密码需要 8–15 个字符");return;}if(registration&&!draftPassword.equals(draftConfirm)){alert("两次密码不一致");return;}((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailField.getWindowToken(),0);String email=draftEmail,password=draftPassword;boolean create=registration;work(()->{if(create)app.register(email,password,draftCode,draftInvite.trim());else app.login(email,password);},()->{emailField=null;draftPassword="";draftConfirm="";registration=false;render();if(create)alert("注册成功，请登录。");});}),20);TextView secure=text("账号通过加密连接验证",12,muted,false);secure.setGravity(Gravity.CENTER);add(content,secure,0);
    }
    /**
     * Linear search of the node list for the selected id. The placeholder is returned when the
     * list is empty or no id matches.
     */
    private String selectedName(){for(int i=0;i<app.nodes.length();i++){JSONObject n=app.nodes.optJSONObject(i);if(n.optString("id").equals(app.selected))return n.optString("name");}return "暂无可用节点";}
    /**
     * connected is captured at render time, so a tap acts on the state that was displayed: it
     * disconnects when the state was UP and otherwise starts the VPN permission flow. The toggle
     * is disabled while busy.
     */
    private void home(){NativePromotions.attach(this,app,content,"home");add(content,text("你好，欢迎回来",14,muted,false),6);add(content,text("一路绿灯，自在连接",26,Color.WHITE,true),24);FrameLayout halo=new FrameLayout(this);GradientDrawable ring=bg(Color.TRANSPARENT,200);ring.setStroke(dp(1),Color.rgb(47,94,65));halo.setBackground(ring);LinearLayout.LayoutParams ringParams=new LinearLayout.LayoutParams(dp(196),dp(196));ringParams.gravity=Gravity.CENTER;ringParams.bottomMargin=dp(20);content.addView(halo,ringParams);boolean connected=app.state==VPNApp.State.UP;LinearLayout toggle=column();toggle.setGravity(Gravity.CENTER);toggle.setTag("connection-button");GradientDrawable button=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(234,255,243),green});button.setShape(GradientDrawable.OVAL);toggle.setBackground(button);FrameLayout.LayoutParams toggleParams=new FrameLayout.LayoutParams(dp(160),dp(160),Gravity.CENTER);halo.addView(toggle,toggleParams);View mark=new View(this){
        // Draws a power symbol. The arc starts at -50° and sweeps 280°, leaving an 80° gap from
        // -130° to -50°, centred on the top (-90°), where the vertical stroke sits.
        @Override protected void onDraw(Canvas c){super.onDraw(c);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);p.setColor(ink);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2.5f));p.setStrokeCap(Paint.Cap.ROUND);float w=getWidth(),h=getHeight();c.drawArc(w*.18f,h*.20f,w*.82f,h*.88f,-50,280,false,p);c.drawLine(w*.5f,h*.08f,w*.5f,h*.48f,p);}};LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(28),dp(28));markParams.bottomMargin=dp(10);toggle.addView(mark,markParams);TextView status=text(app.busy?"处理中…":connected?"已连接":"未连接",22,ink,true);status.setIncludeFontPadding(false);status.setGravity(Gravity.CENTER);toggle.addView(status,new LinearLayout.LayoutParams(-1,-2));TextView hint=text(connected?"轻触断开":"轻触连接",17,ink,true);hint.setIncludeFontPadding(false);hint.setGravity(Gravity.CENTER);LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2);hp.topMargin=dp(5);toggle.addView(hint,hp);toggle.setEnabled(!app.busy);toggle.setContentDescription(connected?"已连接，轻触断开":"未连接，轻触连接");toggle.setOnClickListener(v->{if(connected)work(()->app.disconnect(),null);else requestVPN();});TextView state=text(connected?"VPN 隧道已启动":"选择节点，开启你的连接",13,muted,false);state.setGravity(Gravity.CENTER);add(content,state,24);LinearLayout server=card();add(server,text("当前节点",12,muted,false),8);add(server,text("◎  "+selectedName()+"   ›",19,Color.WHITE,true),0);server.setOnClickListener(v->chooseNode());add(content,server,16);subscriptionCard();add(content,text("VLESS · REALITY · Vision                                      全局模式",12,muted,false),16);}
    private String bytes(double b){return VPNApp.gb(b);}
    /**
     * Days left are the ceiling of (expires_at seconds − now seconds) / 86400, clamped at 0. For
     * example, 1.2 days remaining shows 2, and any past expiry shows 0, which selects the expired
     * text. Remaining quota is also clamped at 0 when used exceeds quota.
     */
    private void subscriptionCard(){LinearLayout row=new LinearLayout(this);JSONObject s=app.subscription;LinearLayout plan=card();LinearLayout invite=card();plan.setPadding(dp(14),dp(16),dp(14),dp(16));invite.setPadding(dp(14),dp(16),dp(14),dp(16));add(plan,text("我的套餐",11,muted,false),6);add(plan,text(s==null?"尚未开通套餐":s.optString("plan_name"),16,Color.WHITE,true),12);long days=s==null?0:Math.max(0,(long)Math.ceil((s.optLong("expires_at")-System.currentTimeMillis()/1000.0)/86400.0));add(plan,text(s==null?"开启自在连接":days>0?days+" 天剩余":"套餐已到期",17,green,true),12);add(plan,text(s==null?"选择适合你的套餐":"剩余 "+bytes(Math.max(0,s.optDouble("quota_bytes")-s.optDouble("used_bytes"))),11,muted,false),12);add(plan,text("套餐 / 续费 →",12,green,true),0);add(invite,text("邀请有礼",11,muted,false),6);add(invite,text("推广赚钱",16,Color.WHITE,true),12);ImageView gift=new ImageView(this);gift.setImageResource(R.drawable.ic_gift);gift.setContentDescription("邀请礼物");gift.setScaleType(ImageView.ScaleType.FIT_START);LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(dp(30),dp(30));gp.bottomMargin=dp(8);invite.addView(gift,gp);add(invite,text("邀请好友，参与奖励活动",11,muted,false),12);add(invite,text("查看奖励 →",12,green,true),0);plan.setOnClickListener(v->openPortal("plans"));invite.setOnClickListener(v->openPortal("activities"));LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(0,-1,1);left.rightMargin=dp(10);row.addView(plan,left);row.addView(invite,new LinearLayout.LayoutParams(0,-1,1));add(content,row,18);}
    /**
     * Index 0 is this home screen and is ignored. Index 1 opens account, index 2 directory, and
     * any other index settings.
     */
    private void navigation(){root.addView(NavigationBar.create(this,0,index->{if(index!=0)openPortal(index==1?"account":index==2?"directory":"settings");}));}
    /**
     * The screen extra tells MemberActivity which view to show. overridePendingTransition(0,0)
     * removes the switch animation so the tabs feel like one screen.
     */
    private void openPortal(String view) {
        Intent intent = new Intent(this, MemberActivity.class);
        intent.putExtra("screen", view);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
    /**
     * Node choice is blocked while a job runs.
     */
    private void chooseNode(){if(app.busy)return;openPortal("nodes");}
    /**
     * Eligibility is checked before any system dialog. VpnService.prepare returns an intent when
     * user consent is still needed and null when it was already granted.
     */
    private void requestVPN() { if (!app.eligible()) { alert("请先开通有效套餐，或刷新套餐信息"); return; }
        Intent permission=VpnService.prepare(this);
        if(permission!=null) startActivityForResult(permission,100); else startVPN(); }
    /**
     * Request code 100 ties this result to the consent intent from requestVPN. A refusal shows a
     * cancellation alert instead of connecting.
     */
    protected void onActivityResult(int requestCode,int result,Intent data){ super.onActivityResult(requestCode,result,data); if(requestCode==100 && result==RESULT_OK) startVPN(); else if(requestCode==100) alert("未授权 VPN，连接已取消"); }
    /**
     * The service is started in the foreground before connecting. If connect throws, the service
     * is stopped and the exception rethrown so work() shows its message. The outer catch covers
     * startForegroundService failing on the calling thread.
     */
    private void startVPN() { try {
            startForegroundService(new Intent(this,ConnectionService.class));
            work(()-> { try { app.connect(); } catch(Exception e) { stopService(new Intent(this,ConnectionService.class)); throw e; } },null);
        } catch (Exception e) { alert("无法启动 VPN 服务："+e.getMessage()); } }
    /**
     * A second call while busy returns at once, so its job and callback never run. A null
     * exception message falls back to a generic text. On success with a callback, the callback
     * alone must render; otherwise render runs, and nothing runs at all once the activity is
     * finishing or destroyed.
     */
    interface Job{void run()throws Exception;} private void work(Job job,Runnable done) {
        if(app.busy)return;app.busy=true;render();app.io.execute(()->{String error=null;try{job.run();}catch(Exception e){error=e.getMessage()==null?"操作失败，请稍后重试":e.getMessage();}String message=error;app.busy=false;runOnUiThread(()->{if(isFinishing()||isDestroyed())return;if(message==null&&done!=null)done.run();else render();if(message!=null)alert(message);});});
    }
    /**
     * All messages and errors share this single-button dialog.
     */
    private void alert(String message){new AlertDialog.Builder(this).setTitle("绿灯VPN").setMessage(message).setPositiveButton("知道了",null).show();}
    /**
     * The data-use notice is shown through the same alert dialog, opened from the policy link on
     * the auth form.
     */
    private void privacy(){alert("服务保存账号、设备公钥、套餐、节点、流量总量及最近握手时间，用于认证、额度控制和运维。VPN 私钥和登录凭证使用 Android Keystore 加密保存在本机。\n\n本系统不记录访问网站、DNS 查询或通信内容。套餐、余额及活动可在会员页面管理。");}
}
