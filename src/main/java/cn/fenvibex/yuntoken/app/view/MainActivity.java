/*
 * Runs the token's main screen: a two-page ViewPager with a password page (clock, countdown bar,
 * current password) and a settings list. onCreate inflates both pages once into static views that
 * PlaceholderFragment hands back, wires the listeners, and starts clockTask, which posts
 * MESSAGE_MAIN_GENPWD to CenterHandler about every 60 ms until isExit turns true in onDestroy.
 * CenterHandler runs on the main thread and does most UI work: clock and bar updates, resetting
 * the challenge at each window boundary, the sync mask, toasts and code dialog, and reloading the
 * list. The challenge counter is shared: the handler zeroes it per window and showNextPassword
 * raises it up to 9.
 */
package cn.fenvibex.yuntoken.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.broadcast.ScreenOffRecevier;
import cn.fenvibex.yuntoken.app.listener.MainClickListener;
import cn.fenvibex.yuntoken.app.listener.MainItemClickListener;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.AppManager;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class MainActivity extends FragmentActivity {

    /**
     * 锁屏广播接收者
     */
    private ScreenOffRecevier screenOffRecevier;

    /**
     * SectionsPagerAdapter 收拾着滑屏后的activity fragment<br>
     * 1.滑屏，系统会自动回调里面的方法<br>
     * 2.在getItem中，position参数用于判断是第几个屏幕
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * Inflated once in onCreate and held statically so the static PlaceholderFragment, which has
     * no activity reference, can return them from onCreateView.
     */
    static View pwdpage;
    static View setpage;

    SimpleAdapter listAdapter;
    ListView listView;

    /**
     * 首页底部切换密码和功能
     */
    public LinearLayout switch_pwd, switch_func;
    /**
     * Progress through the current time window, on a 0 to 100 scale set by setMax in onCreate.
     */
    public ProgressBar timecount;
    public TextView dyps;
    public TextView clock;
    private TextView mask;
    /**
     * Receives every message from clockTask and the sync task; its step comes from the stored
     * "step" preference.
     */
    CenterHandler ch;
    /**
     * Backing list of listAdapter; onResume refills this same object, while MESSAGE_MAIN_RELOAD
     * replaces it together with the adapter.
     */
    List<Map<String, Object>> items;

    /**
     * Map keys paired by index with the view ids in to: image to listview_image, title to
     * listview_title, info to listview_info.
     */
    String[] resource = new String[]{"image", "title", "info"};
    int[] to = new int[]{R.id.listview_image, R.id.listview_title, R.id.listview_info};

    private SharedPreferences sp;
    SecurityService ss;

    MainClickListener mainClickListener;
    MainItemClickListener mainItemClickListener;
    /**
     * 挑战数
     */
    int challenge;
    /**
     * Loop condition of clockTask; set false in onCreate and true in onDestroy, which ends the
     * loop after its current sleep.
     */
    private boolean isExit;
    private clockTask ct;
    /**
     * Epoch milliseconds of the last onPause, 0 until the first pause; only logged in onResume.
     */
    long onpause;

    /**
     * Root frame that the sync mask is added to and removed from.
     */
    private FrameLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with finishActivity in onDestroy for this same instance.
        AppManager.getAppManager().addActivity(this);
        ss = new SecurityServiceImpl();
        onpause = 0;
        // 注册锁屏广播接收者
        screenOffRecevier = new ScreenOffRecevier();
        // Registered for screen-off broadcasts here and unregistered in onDestroy, so the two
        // calls must stay paired.
        registerReceiver(screenOffRecevier, new IntentFilter(
                Intent.ACTION_SCREEN_OFF));

        // Used only for the back-key exit timeout in onKeyDown.
        handler = new Handler();
        setContentView(R.layout.activity_main);

        sp = getApplicationContext().getSharedPreferences(ConfUtil.APP_SP_KEY,
                Context.MODE_PRIVATE);
        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // 滑屏切换的方法，position表示滑动后的位置
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the password page and 1 the settings page; the selected tab gets
                // on_select and the other no_select.
                switch (position) {
                    case 0:
                        switch_pwd.setBackgroundColor(getResources().getColor(R.color.on_select));
                        switch_func.setBackgroundColor(getResources().getColor(R.color.no_select));
                        break;
                    case 1:
                        switch_pwd.setBackgroundColor(getResources().getColor(R.color.no_select));
                        switch_func.setBackgroundColor(getResources().getColor(R.color.on_select));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Inflated with no parent because the fragments return them later; every lookup and
        // listener below must be done on these views rather than on the activity layout.
        pwdpage = getLayoutInflater().inflate(R.layout.tabbed_main_pwdpage, null);
        setpage = getLayoutInflater().inflate(R.layout.tabbed_main_setpage, null);

        clock = (TextView) pwdpage.findViewById(R.id.clock);

        mainLayout = (FrameLayout) findViewById(R.id.main_layout);

        mainClickListener = new MainClickListener(this);
        switch_pwd = (LinearLayout) findViewById(R.id.switch_pwd);
        switch_func = (LinearLayout) findViewById(R.id.switch_func);
        // Only switch_func is coloured here; switch_pwd keeps its layout background until the
        // first page change.
        switch_func.setBackgroundColor(getResources().getColor(R.color.no_select));

        switch_pwd.setOnClickListener(mainClickListener);
        switch_func.setOnClickListener(mainClickListener);
        // The password text and the next button share MainClickListener, which holds this
        // activity.
        pwdpage.findViewById(R.id.dyps).setOnClickListener(mainClickListener);
        pwdpage.findViewById(R.id.main_next).setOnClickListener(mainClickListener);

        timecount = (ProgressBar) pwdpage.findViewById(R.id.timecount);
        timecount.setMax(100);
        dyps = (TextView) pwdpage.findViewById(R.id.dyps);

        items = getListItems();
        listAdapter = new SimpleAdapter(ApplicationContext.getContext(), items, R.layout.listview_main,
                resource, to);

        // 监听listview摁下的处理
        listView = (ListView) (setpage.findViewById(R.id.tabbed_main_listView));
        listView.setAdapter(listAdapter);
        mainItemClickListener = new MainItemClickListener(this);
        listView.setOnItemClickListener(mainItemClickListener);
        isExit = false;
        challenge = 0;

        // The "step" preference must be present and numeric, or parseInt throws and onCreate
        // fails; "30" gives 30-second windows.
        ch = new CenterHandler(Integer.parseInt(sp.getString("step", null)));
        // 启动首页的主秒钟
        dyps.setText(ss.genDypassword(challenge));
        ct = new clockTask();
        // ch is passed as params[0], the handler every tick is sent to.
        ct.execute(ch);

    }// oncreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOffRecevier);
        // Stops clockTask's loop; a tick already past its check may still arrive.
        isExit = true;
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Builds four settings rows in a fixed order (PIN, sync, about, reactivate), each a map with
     * image, title and info keys; static, so it reads preferences through ApplicationContext
     * rather than this activity.
     */
    private static List<Map<String, Object>> getListItems() {
        SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY,
                Context.MODE_PRIVATE);
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("image", R.drawable.password);
        item.put("title", "设置密码");

        String pin = sp.getString("pin", null);
        // A null or empty pin both count as not set.
        if (pin != null && !"".equals(pin)) {
            item.put("info", "已设置密码");
        } else {
            item.put("info", "未设置密码");
        }

        listItems.add(item);

        item = new HashMap<String, Object>();
        item.put("image", R.drawable.sync);
        item.put("title", "令牌同步");
        // A missing lastsync shows the never-synced text after the label.
        item.put("info", "上次同步时间：" + sp.getString("lastsync", "从未同步"));
        listItems.add(item);

        item = new HashMap<String, Object>();
        item.put("image", R.drawable.about);
        item.put("title", "关于锦程");
        item.put("info", "当前版本：" + sp.getString("version", "非正式版本"));
        listItems.add(item);

        item = new HashMap<String, Object>();
        item.put("image", R.drawable.activate);
        item.put("title", "重新激活");
        item.put("info", "令牌将被初始化");
        listItems.add(item);

        return listItems;
    }

    /**
     * Lets listeners post to the same handler that owns the UI state.
     */
    public Handler getCenterHandler() {
        return ch;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Section numbers are 1-based because getItem passes position + 1.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // 1 gives pwdpage, 2 gives setpage, any other value falls back to pwdpage; the shared
            // view is returned, not a new inflation.
            int no = getArguments().getInt(ARG_SECTION_NUMBER);
            View view = null;
            switch (no) {
                case 1:
                    view = pwdpage;
                    break;
                case 2:
                    view = setpage;
                    break;
                default:
                    view = pwdpage;
            }

            return view;
        }

    }// class

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * position 为滑屏的位置，默认为0 <br>
         * 在此处，位置0指的是pwdpage，位置1指的是setpage
         *
         * @param position
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class
            // above).
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * Must match the two cases handled in onPageSelected and PlaceholderFragment.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 return null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * 主界面消息处理：时钟刷新、同步状态提示与列表刷新
     */
    class CenterHandler extends Handler {
        /**
         * Window length in seconds; the constructor overwrites the default of 30.
         */
        int step = 30;
        /**
         * Percentage from the previous tick; a value below it marks the start of a new window.
         */
        float lastper = 0;

        public CenterHandler(int step) {
            super();
            Log.d(SystemAttributes.APP_LOG_KEY, "Start TickTock Handler, step = " + step);
            this.step = step;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SystemAttributes.MESSAGE_MAIN_GENPWD: // MainActivity 的 clock任务
                    Date curDate = new Date();
                    long now = curDate.getTime();
                    // hh is the 12-hour field, so 13:05:00 shows as 01:05:00.
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
                    String newTime = formatter.format(curDate);
                    clock.setText(newTime);
                    // With step 30 the window is 30000 ms; if now % 30000 is 15000, per is 50 and
                    // the bar shows 50. At rollover per falls from about 99.8 to near 0, below
                    // lastper, so the challenge returns to 0 and a new password is shown.
                    long cut = now % (step * 1000);
                    // The float divisor keeps the fraction; the int cast below truncates it for
                    // the bar.
                    float per = (cut * 100) / (step * 1000f);
                    if (per < lastper) {
                        challenge = 0;
                        dyps.setText(ss.genDypassword(challenge));
                    }
                    // lastper starts at 0, so the very first tick never resets the challenge.
                    lastper = per;
                    timecount.setProgress((int) per);
                    break;
                case SystemAttributes.MESSAGE_MAIN_SYNC_START: // 同步开始，显示遮罩。锁定其他按钮
                    // A full-screen, semi-transparent TextView laid over mainLayout while syncing;
                    // it is kept in mask so the success or failure case can remove it.
                    mask = new TextView(MainActivity.this);
                    mask.setText("正在同步，请稍候");
                    mask.setTextSize(20);
                    mask.setGravity(Gravity.CENTER);
                    mask.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                            LayoutParams.FILL_PARENT));
                    mask.setBackgroundColor(Color.parseColor("#A6222222"));
                    mainLayout.addView(mask);
                    break;
                case SystemAttributes.MESSAGE_MAIN_SYNC_SUCCESS: // 同步结束
                    mainLayout.removeView(mask);
                    Toast.makeText(MainActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
                    // Regenerates the password for the current challenge after the sync.
                    dyps.setText(ss.genDypassword(challenge));
                    mask = null;
                    break;
                case SystemAttributes.MESSAGE_MAIN_SYNC_FAILE:
                    mainLayout.removeView(mask);
                    Toast.makeText(MainActivity.this, "同步失败", Toast.LENGTH_SHORT).show();
                    mask = null;
                    break;
                case SystemAttributes.MESSAGE_MAIN_SNYCOFFLINE:
                    // Asks for a sync code; confirming runs the sync on a background thread with
                    // ch as params[0].
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                    final View textEntryView = factory.inflate(R.layout.activity_sync_code_dialog, null);
                    builder.setTitle("请输入同步码");
                    builder.setView(textEntryView);
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AsyncTask<Handler, Object, Object> task = new AsyncTask<Handler, Object, Object>() {
                                        @Override
                                        protected Object doInBackground(Handler... params) {
                                            // Background messages queue on ch and are handled in
                                            // order on the main thread: START, then either SUCCESS
                                            // followed by RELOAD, or FAILE.
                                            params[0].sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_START);
                                            SecurityService ss = new SecurityServiceImpl();
                                            boolean sync;
                                            // Any exception, including one from reading the field,
                                            // is treated as a failed sync.
                                            try {
                                                TextView tv = (TextView) textEntryView.findViewById(R.id.dialog_synccode);
                                                sync = ss.sync(tv.getText().toString());
                                            } catch (Exception e) {
                                                Log.e(SystemAttributes.APP_LOG_KEY, "同步失败", e);
                                                sync = false;
                                            }
                                            if (sync) {
                                                params[0].sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_SUCCESS);
                                                params[0].sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_RELOAD);
                                            } else {
                                                params[0].sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_FAILE);
                                            }

                                            return null;
                                        }
                                    };
                                    // Runs on a newly created cached thread pool rather than
                                    // AsyncTask's default executor.
                                    task.executeOnExecutor(Executors.newCachedThreadPool(), ch);
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog diag = builder.create();
                    diag.show();
                    break;
                case SystemAttributes.MESSAGE_MAIN_RELOAD:// 重新刷新同步信息
                    // Replaces both the list and the adapter, so listView is given the new
                    // adapter.
                    items.clear();
                    items = getListItems();
                    listAdapter = new SimpleAdapter(ApplicationContext.getContext(), items, R.layout.listview_main, resource, to);
                    listView.setAdapter(listAdapter);
                    break;
            }// switch
        }// handlemessage

    }

    public void showNextPassword() {
        // challenge runs from 0 to 9; at 9 it stays, a toast reports the last password, and the
        // same password is set again until the handler resets it at the next window.
        if (challenge != 9) {
            challenge++;
        } else {
            Toast.makeText(this, "已达到最后一个密码，请稍候", Toast.LENGTH_SHORT).show();
        }
        dyps.setText(ss.genDypassword(challenge));
    }

    /**
     * Sleeps 60 ms, then posts MESSAGE_MAIN_GENPWD to params[0], about 16 ticks a second, until
     * isExit is true; an interrupt only prints the stack and the loop goes on.
     */
    class clockTask extends AsyncTask<Handler, Object, Object> {

        @Override
        protected Object doInBackground(Handler... params) {
            while (!isExit) {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                params[0].sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_GENPWD);
            }
            return null;
        }

    }

    @Override
    protected void onPause() {
        // Recorded only for the log line in onResume.
        onpause = System.currentTimeMillis();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 更新适配器持有的同一列表，使刷新生效
        List<Map<String, Object>> freshItems = getListItems();
        items.clear();
        items.addAll(freshItems);
        listAdapter.notifyDataSetChanged();
        Log.d(SystemAttributes.APP_LOG_KEY, "onpause=" + onpause);
    }

    /**
     * Handle back keystroke exit current application
     */
    private boolean isOnKeyBacking = false;
    /**
     * Created on the first back press and reused afterwards.
     */
    private Toast backToast;
    private Handler handler;
    /**
     * 处理非正常情况下退出程序 (按后退键退出程序)
     */
    private Runnable onBackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 2000 ms after a first back press, closing the exit window.
            isOnKeyBacking = false;
            if (backToast != null)
                backToast.cancel();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Two back presses within 2000 ms exit: presses at 0 and 1500 ms call AppExit, while at 0
        // and 2500 ms the flag was already cleared, so the second press only shows the toast and
        // restarts the window. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOnKeyBacking) {
                handler.removeCallbacks(onBackTimeRunnable);
                if (backToast != null) {
                    backToast.cancel();
                }
                AppManager.getAppManager().AppExit(this);
            } else {
                isOnKeyBacking = true;
                if (backToast == null) {
                    backToast = Toast.makeText(this, R.string.back_exit_tips, Toast.LENGTH_SHORT);
                }
                backToast.show();
                handler.postDelayed(onBackTimeRunnable, 2000);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

}
