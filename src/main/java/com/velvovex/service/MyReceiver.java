/*
 * Parses the JPush EXTRA_MESSAGE of every intent it receives as JSON and routes it by key. A
 * message with "repair_no" goes to the repair hooks, one with "neighbor_content" but no
 * "repair_no" to the neighbor hooks, and any other to the insertNoticeMessage and
 * myMessageListener hooks. Each hook is a static field set through its own setter, so the object
 * that registered last receives the call, and a null field is skipped.
 */
package com.velvovex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * Takes the push service's custom messages (MESSAGE_RECEIVED): the message is the JSON the Insert*
 * hooks store, and the no-argument hooks then tell the open main screen to recount its badges.
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 按各表要读的字段区分：报修回复带 repair_no，邻里回复带 neighbor_content，其余是公告
        try {
            // An intent with no extras or no valid JSON in EXTRA_MESSAGE throws here and is caught
            // below, so nothing is dispatched.
            JSONObject message = new JSONObject(intent.getExtras().getString(JPushInterface.EXTRA_MESSAGE));
            // The key checks run in order, so a message holding both repair_no and
            // neighbor_content goes only to the repair hooks.
            if (message.has("repair_no")) {
                // In each branch the JSON hook is called before the no-argument hook.
                if (insertRepairMessage != null) {
                    insertRepairMessage.Receiver(message);
                }
                if (repairMessage != null) {
                    repairMessage.Receiver();
                }
            } else if (message.has("neighbor_content")) {
                if (insertNeighborMessage != null) {
                    insertNeighborMessage.Receiver(message);
                }
                if (neighborMessage != null) {
                    neighborMessage.Receiver();
                }
            } else {
                if (insertNoticeMessage != null) {
                    insertNoticeMessage.Receiver(message);
                }
                // Both hooks here get the same JSONObject, so {"title":"x"} reaches
                // insertNoticeMessage first and then myMessageListener.
                if (myMessageListener != null) {
                    myMessageListener.Receiver(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the parsed message when it has neither repair_no nor neighbor_content.
     */
    public interface InsertNoticeMessage {
        void Receiver(JSONObject jsonObject);
    }

    /**
     * Each set replaces the previous hook, and setting null turns the call off; the other static
     * hook fields below behave the same way.
     */
    public static InsertNoticeMessage insertNoticeMessage;

    public static void setInsertNoticeMessage(InsertNoticeMessage insertNoticeMessage) {
        MyReceiver.insertNoticeMessage = insertNoticeMessage;
    }

    //业主报修回复消息监听
    public interface InsertRepairMessage {
        /**
         * Receives the parsed message whenever it contains repair_no.
         */
        void Receiver(JSONObject jsonObject);
    }

    public static InsertRepairMessage insertRepairMessage;

    public static void setInsertRepairMessage(InsertRepairMessage insertRepairMessage) {
        MyReceiver.insertRepairMessage = insertRepairMessage;
    }

    //业主报修消息接收监听
    public interface RepairMessage {
        /**
         * A signal with no data, called right after the repair JSON hook.
         */
        void Receiver();
    }

    public static RepairMessage repairMessage;

    public static void setRepairMessage(RepairMessage repairMessage) {
        MyReceiver.repairMessage = repairMessage;
    }

    //业主邻动态评论动态
    public interface InsertNeighborMessage {
        /**
         * Receives the parsed message when it has neighbor_content but no repair_no.
         */
        void Receiver(JSONObject jsonObject);
    }

    public static InsertNeighborMessage insertNeighborMessage;

    public static void setInsertNeighborMessage(InsertNeighborMessage insertNeighborMessage) {
        MyReceiver.insertNeighborMessage = insertNeighborMessage;
    }

    //业主邻动态消息接收监听
    public interface NeighborMessage {
        /**
         * A signal with no data, called right after the neighbor JSON hook.
         */
        void Receiver();
    }

    public static NeighborMessage neighborMessage;

    public static void setNeighborMessage(NeighborMessage neighborMessage) {
        MyReceiver.neighborMessage = neighborMessage;
    }

    //物业邻动态消息接收监听
    public interface WuyeNeighborMessage {
        void Receiver();
    }

    public static WuyeNeighborMessage wuyeNeighborMessage;

    public static void setWuyeNeighborMessage(WuyeNeighborMessage wuyeNeighborMessage) {
        MyReceiver.wuyeNeighborMessage = wuyeNeighborMessage;
    }

    //物业端邻动态评论动态消息接收监听
    public interface InsertWuyeNeighborMessage {
        void Receiver(JSONObject jsonObject);
    }

    public static InsertWuyeNeighborMessage insertWuyeNeighborMessage;

    public static void setInsertWuyeNeighborMessage(InsertWuyeNeighborMessage insertWuyeNeighborMessage) {
        MyReceiver.insertWuyeNeighborMessage = insertWuyeNeighborMessage;
    }

    //物业端报修消息接收监听
    public interface WuyeRepairMessage {
        void Receiver();
    }

    public static WuyeRepairMessage wuyeRepairMessage;

    public static void setWuyeRepairMessage(WuyeRepairMessage wuyeRepairMessage) {
        MyReceiver.wuyeRepairMessage = wuyeRepairMessage;
    }

    //物业端报修评论动态消息接收监听
    public interface InsertWuyeRepairMessage {
        void Receiver(JSONObject jsonObject);
    }

    public static InsertWuyeRepairMessage insertWuyeRepairMessage;

    public static void setInsertWuyeRepairMessage(InsertWuyeRepairMessage insertWuyeRepairMessage) {
        MyReceiver.insertWuyeRepairMessage = insertWuyeRepairMessage;
    }

    //当前设备监听消息的监听
    public interface MyMessage {
        /**
         * Called with the same object the insertNoticeMessage hook received, right after it.
         */
        void Receiver(JSONObject jsonObject);
    }

    public static MyMessage myMessageListener;

    public static void setMyMessageListener(MyMessage myMessageListener) {
        MyReceiver.myMessageListener = myMessageListener;
    }


}
