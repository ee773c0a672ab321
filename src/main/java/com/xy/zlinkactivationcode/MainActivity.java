/*
 * Writes a device activation code from a USB drive into a metazone register region. onCreate first
 * reads four dwords starting at 0x100D5; if any is nonzero, it shows the stored code and stops.
 * Otherwise it finds mounted volumes whose path contains "udisk" and collects the .txt files in
 * each directory named by zlinkcodedir. It then takes the first line that has no ';' and fits in
 * sixteen bytes. That code is packed into dwords, written with an 11-bit checksum and copied into
 * system properties, and its line in the file is rewritten as code;CID so the same code is not
 * picked again. The tip field holds the message that both the notification and the popup show.
 */
package com.xy.zlinkactivationcode;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.autochips.metazone.AtcMetazone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends Activity {
    private final int dword_length = 4;
    private String tip = null;
    private int code_length = 7;
    /**
     * First of the dword_length metazone slots that hold the code; pick_a_code advances this field
     * as it writes, so activateCode resets it before each run.
     */
    private int code_address = 0x100D5;
    private List<File> fileList = new ArrayList<>();
    private boolean already_act = false;
    /**
     * Set once a code has been written; pick_a_code then stops taking lines and activateCode stops
     * scanning further files.
     */
    private boolean choose_a_code = false;
    private String zlinkcodedir = "car_play_code";
    private Handler mMsgHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMsgHandler = new Handler();
        if (!hasActivationCode()) {
            activateCode();
        }
        finish();//picker完成后，关闭自己
    }

    private boolean hasActivationCode() {
        //先判断是否已经激活过
        int value[] = new int[1];
        int dwords[] = new int[dword_length];
        int sum = 0;
        boolean activated = false;
        for(int i=0; i<dword_length; i++) {
            AtcMetazone.readval(code_address+i, value);
            dwords[i] = value[0];
            sum += value[0];
            if(sum != 0) {
                activated = true;
            }
        }
        if(activated) {
            already_act = true;
            StringBuilder sb_data = new StringBuilder();
            tip = this.getString(R.string.already_activate);
            for(int dword : dwords) {
                String str = readBytesToChar(dword);
                if(str != null && !str.equals(""))
                    sb_data.append(str);
            }
            // The decoded code is prepended only when more than one character was recovered.
            if(sb_data.length() > 1) {
                Log.e("MainActivity","readBytesToChar: =====the device has code==act_code==>"+sb_data);
                tip = sb_data.toString()+"\n"+tip;
            }
            show_popup_window();
        }

        return activated;
    }

    // Unpacks a big-endian dword into its alphanumeric characters
    private String readBytesToChar(int dword) {
        byte[] data = new byte[dword_length];
        char[] chars = new char[dword_length];
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < dword_length; j++) {
            // Big-endian unpacking: j = 0 takes the low byte into the last slot, so 0x41423000
            // gives bytes 41 42 30 00, which yields "AB0" because the 00 byte is filtered out.
            data[dword_length-1-j] = (byte) ((dword >> 8*j) & 0xFF);
        }

        for (int k = 0; k < data.length; k++) {
            chars[k] = (char) data[k];
            if("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(String.valueOf(chars[k]))) {
                sb.append(chars[k]);
            }
        }
        return sb.toString();
    }

    private void activateCode() {
        this.code_address = 0x100D5;
        String[] uPath = getUPath();

        // getUPath returns null rather than an empty array when no drive is found.
        if(Objects.isNull(uPath)) {
            Toast.makeText(this,"===未插入u盘===",Toast.LENGTH_SHORT).show();
            return;
        }
        for (String filePath : uPath) {
            filelist(new File(filePath));
        }
        if(fileList.size() > 0) {
            for(File f : fileList) {
                // Files are tried in the order they were collected; each call rewrites its file
                // even when it yields no code.
                pick_a_code(f);
                if(choose_a_code) {
                    return;
                }
            }
        } else {
            tip = this.getString(R.string.no_file);
            sendNotification();
            show_popup_window();
            Toast.makeText(this,R.string.no_file,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses reflection to call the StorageManager methods getVolumePaths and getVolumeState. It
     * keeps mounted paths containing "udisk". Any reflection failure is only logged, which leaves
     * the list empty and makes the method return null.
     */
    private String[] getUPath() {
        List<String> list = new ArrayList<>();
        StorageManager mStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumePaths = mStorageManager.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(mStorageManager);
            for (String cardPath : paths) {
                Method getVolumeState = mStorageManager.getClass().getMethod("getVolumeState", String.class);
                String cardState = (String) getVolumeState.invoke(mStorageManager, cardPath);
                if (cardPath.contains("udisk") && Objects.equals(cardState, Environment.MEDIA_MOUNTED)) {//mounted
                    list.add(cardPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(list.isEmpty()) {
            Log.e("MainActivity","getUPath: ====未插入U盘==");
            return null;
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Recursively walks the volume. A directory whose name equals zlinkcodedir is not descended
     * into: only its direct .txt children are added, in listFiles order.
     */
    private void filelist(File file){
        File[] files=file.listFiles();
        if(files == null) {
            return;
        }
        for(File f1 : files) {
            if(f1.isDirectory()) {
                if(f1.getName().equals(zlinkcodedir)) {
                    File[] codeFiles = f1.listFiles();
                    if(codeFiles == null) {
                        continue;
                    }
                    for(File f2 : codeFiles) {
                        if(f2.getName().endsWith(".txt")) {
                            fileList.add(f2);
                        }
                    }
                } else {
                    filelist(f1);
                }
            }
        }
    }

    /**
     * Sums the signed bytes of the code and keeps the low 11 bits. For example, "ABCDEFG" gives
     * 65+66+...+71 = 476, and 476 & 2047 = 476, so "ABCDEFG:476" is stored in the persistent
     * property.
     */
    private int pick_verify_code(String codes) {
        int verify_code = 0;int verify_len = 11;
        if(codes == null || codes.length() <= 0) {
            return verify_code;
        }
        byte[] code_bytes = codes.getBytes();
        for(int j=0; j<code_bytes.length;j++) {
            verify_code += code_bytes[j];
        }
        verify_code &= (1<<verify_len)-1;
        SystemProperties.set("persist.xy.zlink.regcode", codes+":"+verify_code);
        return verify_code;
    }

    private void pick_a_code(File file) {
        String reg_code = null;
        // The CID read from the eMMC is appended after ';' to the chosen line, which marks that
        // code as used on this device.
        String dev = ";"+readDev0();
        if(file.exists()) {
            try {
                FileReader fileReader = new FileReader(file);
                BufferedReader reader = new BufferedReader(fileReader);
                StringBuilder content = new StringBuilder();
                String temp_str = null;
                while ((temp_str = reader.readLine()) != null) {
                    // Lines containing ';' are codes already taken. Once choose_a_code is set,
                    // later lines are copied through unchanged.
                    if(!temp_str.contains(";") && !choose_a_code && temp_str.length() > 0
                            && fitsCodeRegion(temp_str.replace("\n","").trim())) {
                        reg_code = temp_str.replace("\n","").trim();
                        SystemProperties.set("sys.zlink.regcode", reg_code);
                        int verify_code = pick_verify_code(reg_code);
                        byte[] code_bytes = reg_code.getBytes();
                        // Pack the code bytes into dwords and store them in the metazone
                        int temp_int = code_bytes[0];
                        for(int i=1; i<code_bytes.length;i++) {
                            temp_int = (temp_int<<8) + code_bytes[i];
                            if(i%dword_length == dword_length-1) {
                                AtcMetazone.writeval(code_address++, temp_int);
                                temp_int = 0;
                            }
                        }
                        AtcMetazone.writeval(code_address, temp_int);
                        // 0x100D9 is the slot right after the four code slots. A full 16-byte code
                        // leaves code_address at 0x100D9, so the trailing write of zero there is
                        // replaced by the checksum.
                        AtcMetazone.writeval(0x100D9, verify_code);  //写入11位的校验码
                        AtcMetazone.flush(true);
                        tip = reg_code+"\n";
                        // Replaces the line in the copied content so that the rewritten file
                        // records the code as used.
                        temp_str = reg_code+dev;
                        choose_a_code = true;
                    }
                    content.append(temp_str);
                    content.append("\n");
                }
                reader.close();

                // Overwrites the whole file with the collected lines, including the marked one.
                FileWriter fw = new FileWriter(file);
                BufferedWriter bfw = new BufferedWriter(fw);
                bfw.write(content.toString());
                bfw.flush();
                bfw.close();
                if(choose_a_code) {
                    tip += this.getString(R.string.preset);
                } else {
                    tip = this.getString(R.string.code_exhaust);
                }
                sendNotification();
                // The popup is shown three seconds later through the handler created in onCreate.
                mMsgHandler.postDelayed(() -> show_popup_window(), 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The code occupies dword_length dwords starting at code_address
    private boolean fitsCodeRegion(String code) {
        // Allows at most sixteen bytes, because dword_length is 4 slots of 4 bytes each.
        return code.getBytes().length <= dword_length * dword_length;
    }

    private String readDev0() {
        String line = null;
        try{
            // Reads the block device type first, then opens the cid file under the same device
            // directory. If a read throws, the method returns whatever line holds at that moment.
            FileReader filereader = new FileReader("sys/block/mmcblk0/device/type");
            BufferedReader reader = new BufferedReader(filereader);
            line = reader.readLine();
            Boolean res = line.toLowerCase().contentEquals("mmc");
            line = null;
            if(res != null) {
                line = "/sys/block/mmcblk0/device/";
            }
            filereader = new FileReader(line+"cid");
            reader = new BufferedReader(filereader);
            line = reader.readLine();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    private void show_popup_window() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundResource(R.drawable.popup_window_bg);
        linearLayout.setGravity(Gravity.CENTER);
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(30);
        tv.setGravity(Gravity.CENTER);
        // Red text marks any of the three failure or already-activated messages; anything else is
        // shown in the success color.
        if(tip.contains(this.getString(R.string.code_exhaust)) || tip.contains(this.getString(R.string.already_activate))
             || tip.contains(this.getString(R.string.no_file))){
            tv.setTextColor(Color.RED);
        }else {
            tv.setTextColor(this.getColor(R.color.successful));
        }
        tv.setText(tip);
        Button btn = new Button(this);
        btn.setBackgroundResource(R.drawable.btn_ok_n);
        linearLayout.addView(tv);
        linearLayout.addView(btn);
        PopupWindow popupWindow = new PopupWindow(linearLayout, 500, 200);
        popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // Offsets the 200-pixel-high popup from the bottom by half the display height minus half
        // its own height, which centers it vertically; on a 720-pixel display the offset is 260.
        int height = (this.getWindowManager().getDefaultDisplay().getHeight()/2) -100;
        popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, height);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    private void sendNotification() {
        // Notification channels exist only from API 26, so nothing is posted on older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            Notification.Builder builder = new Notification.Builder(context,"ChannelId")
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle("预置激活码")
                    .setContentText(tip);
            Notification notification = builder.build();
            NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel=new NotificationChannel("ChannelId","通知的渠道名称", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            // The fixed id 3 means each new message replaces the previous notification.
            notificationManager.notify(3,notification);
        }
    }
}
