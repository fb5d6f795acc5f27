/*
 * Connects an activity to the app's background Service, starting it with job extras when needed,
 * and mirrors the job's progress in a dialog. The service reports back through mHandler, which the
 * binder receives once the connection is made. It sends progress text, task changes that retitle
 * the dialog, cover bitmaps with their frame animations, errors shown in an alert, and completion
 * passed to ServiceCallback. Binding does not create the service, so show() and stop() act only on
 * a service that is already running, while start() launches it first. dismiss() closes the dialog,
 * unbinds and clears the connection so that a later show() or start() can bind again.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrirex.common.TaskService;

import java.util.List;

public class ServiceClient {
    ServiceCallback mCallBack = null;
    private ServiceConnection mConnection = null;
    TaskService.TaskBinder mBinder = null;

    private String mCurrentTask; // current task action
    Activity mActivity;
    AlertDialog mProgressDialog = null;
    TextView message;
    View frame;
    View frame_nocover;
    ImageView image;
    private ImageView image_cover;
    Animation enter, exit;

    /**
     * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that builds this client, and the view updates below run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TaskService.ON_PROGRESS:
                    // message is only assigned once the dialog has been shown; progress objects
                    // that are not a String are ignored.
                    if (mProgressDialog != null && msg.obj instanceof String) {
                        message.setText((String) msg.obj);
                    }
                    break;
                case TaskService.ON_COMPLETE:
                    if (mCallBack != null) {
                        // arg1 is passed to onResult unchanged, obj as the bundle's "action".
                        // The dialog is then closed and the service unbound.
                        Bundle resultData = new Bundle();
                        resultData.putString("action", (String) msg.obj);
                        mCallBack.onResult(msg.arg1, resultData);
                    }
                    dismiss();
                    break;
                case TaskService.ON_TASK_CHANGE:
                    // The new task name is read from the binder, not from the message.
                    onChangeTask(mBinder.getCurrentTask());
                    break;
                case TaskService.ON_EXCEPTION:
                    // The progress dialog is closed and the service unbound before the error text
                    // in obj is shown in an alert owned by the activity.
                    dismiss();
                    new AlertDialog.Builder(mActivity, R.style.Theme_Retro8_Dialog)
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setTitle(R.string.error)
                            .setMessage((String) msg.obj)
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.ok),
                                    null).show();
                    break;
                case TaskService.ON_BITMAP:
                    // A bitmap in obj replaces the cover image. With no bitmap, arg1 picks the
                    // frame: 0 slides the cover frame in and hides the no-cover frame, 1 plays the
                    // exit animation, 2 shows the no-cover frame instead, and any other value does
                    // nothing.
                    if (msg.obj != null) {
                        image.setImageBitmap((Bitmap) msg.obj);
                    } else if (msg.arg1 == 0) {
                        image.clearAnimation();
                        frame_nocover.setVisibility(View.INVISIBLE);
                        frame.setVisibility(View.VISIBLE);
                        frame.clearAnimation();
                        frame.startAnimation(enter);
                    } else if (msg.arg1 == 1) {
                        frame.clearAnimation();
                        frame.startAnimation(exit);
                    } else if (msg.arg1 == 2) {
                        frame_nocover.setVisibility(View.VISIBLE);
                        frame.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };

    public ServiceClient(Activity activity, ServiceCallback callback) {
        mActivity = activity;
        mCallBack = callback;

        enter = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_alpha_in);
        exit = AnimationUtils.loadAnimation(mActivity, R.anim.shrink_fade);
        // Keeps the last frame of the shrink-fade after it ends, so the frame stays hidden until
        // the next enter animation.
        exit.setFillAfter(true);

        // A client built while the service runs rebinds and shows progress at once; otherwise
        // nothing appears until start().
        show();
    }

    private void showProgress() {
        // The dialog is built once and then reused; dismiss() clears it, so the next call builds a
        // new one.
        boolean needShow = mProgressDialog == null;
        if (needShow) {
            mProgressDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.empty)
                    .setIcon(android.R.drawable.ic_menu_search)
                    .setCancelable(true)
                    .setView(R.layout.scan_progress_dialog)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog goes through onCancel, which stops only scan
                            // jobs.
                            ServiceClient.this.onCancel();
                        }
                    })
                    .create();
            // The screen stays on while the dialog shows the job.
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mProgressDialog.show();

        if (needShow) {
            // Views from the custom layout are looked up after show(), once the dialog has
            // inflated its content.
            message = mProgressDialog.findViewById(R.id.scan_message);
            image = mProgressDialog.findViewById(R.id.image_progress);
            image_cover = mProgressDialog.findViewById(R.id.image_blankcover);
            frame = mProgressDialog.findViewById(R.id.image_progress_frame);
            frame_nocover = mProgressDialog.findViewById(R.id.nocover_frame);
        }
    }

    public void show() {
        if (isServiceRunning()) {
            connectToService();
            showProgress();
        }
    }

    public void dismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mConnection != null) {
            // Unbinding and then clearing mConnection lets connectToService bind afresh later.
            mActivity.unbindService(mConnection);
        }

        if (mBinder != null) {
            mBinder.detachHandler();
        }

        mProgressDialog = null;
        mConnection = null;
        mBinder = null;
    }

    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the class name of this
        // package's Service.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (serviceInfo != null && serviceInfo.service != null) {
                if (Service.class.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void start(String scanFor, boolean loadCoverArt, boolean genCoverArt) {

        // A job that is already running is not restarted, so these extras only take effect on a
        // fresh start; either way the client binds and shows progress.
        if (!isServiceRunning()) {
            Intent intent = new Intent(mActivity, Service.class);
            intent.putExtra("job", scanFor);
            if (loadCoverArt) {
                // The cover-art flags are added only when true, so for false the service sees no
                // extra at all.
                intent.putExtra("loadCoverArt", loadCoverArt);
            }
            if (genCoverArt) {
                intent.putExtra("genCoverArt", genCoverArt);
            }

            // From Android O, a background start must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mActivity.startForegroundService(intent);
            else
                mActivity.startService(intent);
        }

        connectToService();

        showProgress();

    }

    public void stop() {
        if (isServiceRunning()) {
            connectToService();
            // mBinder is set only in onServiceConnected, which is called back later, so the stop
            // request reaches the service only if a connection was already made.
            if (mBinder != null) {
                mBinder.requestStop();
            }
        }
    }

    private void connectToService() {
        // At most one binding per client; repeated show() or start() calls reuse it.
        if (mConnection != null) {
            return;
        }

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // On connection the handler is attached and the title is set from the task the
                // service is already running.
                mBinder = (TaskService.TaskBinder) service;
                mBinder.setHandler(mHandler);
                onChangeTask(mBinder.getCurrentTask());
            }

            public void onServiceDisconnected(ComponentName className) {
                mBinder.detachHandler();
                mBinder = null;
            }
        };

        // With flags 0 the bind does not create the service; the connection completes once the
        // service is running.
        mActivity.bindService(new Intent(mActivity, Service.class), mConnection, 0);
    }

    private void setTitle(String action) {
        // A DRIVE task gets the drive-storage title; any other task, including null, gets the scan
        // title.
        String title = action != null && action.equals(TaskService.DRIVE) ? mActivity
                .getString(R.string.drive_storage) : mActivity
                .getString(R.string.scan_for_games);

        if (mProgressDialog != null) {
            mProgressDialog.setTitle(title);
        }
    }

    final void onCancel() {
        // Only scan jobs are stopped on cancel; for other tasks the dialog closes while the
        // service keeps running and stays bound.
        if (TaskService.SCAN.equals(mCurrentTask)) {
            stop();
            dismiss();
        }
    }

    final void onChangeTask(String action) {
        mCurrentTask = action;
        setTitle(mCurrentTask);
    }

    /**
     * Told when a job ends: result is the count the service reports (see ScanHandler), resultData
     * holds the job's "action".
     */
    interface ServiceCallback {
        void onResult(int result, Bundle resultData);
    }
}
