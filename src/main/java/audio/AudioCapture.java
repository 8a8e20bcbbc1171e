package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Log;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.WyCallback;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rtc.WyError;

import wyasr.Receiver;
import wyasr.Wyasr;

/**
 * 录音管理类
 *
 * 标准的开始录音流程:
 *  ①设置监听:toggleResultListener("start",AsrResultListener)
 *  ②开启麦克风:openMic();
 *
 * 标准的停止录音流程:
 *  ①关闭麦克风:closeMic
 *
 * 标准的关闭录音流程:
 *  ①取消设置监听:toggleResultListener("stop")
 *  ②关闭麦克风:closeMic();
 */
public class AudioCapture {

    private AudioRecord recorder;
    private int bufferSize;

    //消噪
    private AcousticEchoCanceler echoCanceler = null;
    private AutomaticGainControl gainControl = null;// 采用自动增益来进行语音动态处理
    private NoiseSuppressor noiseSuppressor = null; // 噪音抑制

    private final Lock lock = new ReentrantLock();
    private boolean stopped = true;
    private boolean asrRequested = false;
    private boolean micOpened = false;
    private boolean resultRequested = false;
    private Set<String> requesters = new HashSet<>();
    private final AtomicInteger requestSeq = new AtomicInteger();
    private int recoverCount;

    // ASR 参数缓存
    private String asrServerUrl;
    private String asrServerParams;

    private AsrSessionListener sessionListener; // ASR结果回调
    private AsrResultListener resultListener;   // ASR结果回调
    private String sessionId;

    private void notifyFailure(String msg) {
        AsrSessionListener sl = sessionListener;
        if (sl != null) {
            sl.onFailure(msg);
        }
        AsrResultListener rl = resultListener;
        if (rl != null) {
            rl.onFailure(msg);
        }
    }

    private void refreshEndpointAndStart(String reason) {
        final int seq = requestSeq.incrementAndGet();
        Log.i("BetterAudioCapture", "refreshAsrEndpointAndStart reason=" + reason + " seq=" + seq);
        WySdk.getInstance().getAsrServer(new WyCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (seq != requestSeq.get()) {
                    Log.i("BetterAudioCapture", "refreshAsrEndpointAndStart stale success seq=" + seq + " current=" + requestSeq.get());
                    return;
                }
                if (!micOpened || (!asrRequested && !resultRequested)) {
                    Log.i("BetterAudioCapture", "refreshAsrEndpointAndStart skip after fetch micOpened=" + micOpened + "" + asrRequested + "" + resultRequested);
                    return;
                }
                String[] split = result.split("\\?", 2);
                asrServerUrl = split[0].replace("", "");
                asrServerParams = split.length > 1 ? split[1] : "";
                if (isCapturing()) stopCapture();
                if (!startCapture(asrServerUrl, asrServerParams, asrReceiver)) {
                    Log.w("BetterAudioCapture", "refreshAsrEndpointAndStart startCapture failed reason=" + reason);
                    notifyFailure(reason + " startCapture failed");
                }
            }

            @Override
            public void onFailed(WyError error) {
                if (seq != requestSeq.get()) return;
                String msg = reason + " getAsrServer failed";
                Log.w("BetterAudioCapture", msg + " err=" + (error != null ? error.toString() : null));
                notifyFailure(msg);
            }
        });
    }

    private boolean tryRecover() {
        if (!micOpened || !(asrRequested || resultRequested)) return false;
        if (recoverCount >= 3) {
            Log.w("BetterAudioCapture", "asrEndUnExpected recover exhausted count=" + recoverCount);
            return false;
        }
        recoverCount += 1;
        Log.i("BetterAudioCapture", "asrEndUnExpected recover attempt=" + recoverCount);
        refreshEndpointAndStart("recover");
        return true;
    }

    //资源释放
    public void release(){
        requestSeq.incrementAndGet();
        stopCapture();
        //释放recorder
        recorder.release();
        //释放消噪
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    public void setupRecorder(int sampleRate, int channelCount) {
        int channelConfig = channelCount == 2? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        //消噪: 只启用第一个可用的音效
        if (AutomaticGainControl.isAvailable()) { // 自动增益, 控制输入（麦克风）的音量
            gainControl = AutomaticGainControl.create(recorder.getAudioSessionId());
            if (gainControl != null) {
                gainControl.setEnabled(true);
                Log.i("BetterAudioCapture", "AutoGainControl enabled");
                return;
            }
        }
        //回声消除
        if(AcousticEchoCanceler.isAvailable()){
            echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
                Log.i("BetterAudioCapture", "EchoCanceler enabled");
                return;
            }
        }
        //噪音抑制
        if (NoiseSuppressor.isAvailable() && noiseSuppressor == null) {
            noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
            if (noiseSuppressor == null) return;
            noiseSuppressor.setEnabled(true);
            Log.i("BetterAudioCapture", "NoiseSuppressor enabled");
        }
    }

    private Receiver asrReceiver = new Receiver() {
        @Override
        public void asrEndUnExpected() {
            Log.w("BetterAudioCapture", "asrEndUnExpected micOpened=" + micOpened + "" + asrRequested + "" + resultRequested + " capturing=" + isCapturing() + " recoverCount=" + recoverCount);
            if (isCapturing()) {
                stopCapture();
            }
            if (tryRecover()) return;
            AsrSessionListener sl = sessionListener;
            if (sl != null) {
                sl.onFailure("asrEndUnExpected");
            }
            AsrResultListener rl = resultListener;
            if (rl != null) {
                rl.onFailure("asrEndUnExpected");
            }
        }

        @Override
        public void asrResult(final String result) {
            recoverCount = 0;
            AsrSessionListener sl = sessionListener;
            if (sl != null) {
                sl.onResult(sessionId, result, String.valueOf(System.currentTimeMillis()));
            }
            AsrResultListener rl = resultListener;
            if (rl != null) {
                rl.onResult(result);
            }
        }
    };

    /**
     * 开启结果和状态同步监听
     *
     * 是一个开关，start时监听开启，stop时取消监听。
     *
     * @param seq 监听事件序号
     * @param op 开启或者停止（start:开启监听,stop:停止监听）
     * @param asrResultListener 结果监听回调
     */
    public void toggleResultListener(String seq,String op, AsrResultListener asrResultListener){
        if(op.equals("start")){
            requesters.add(seq);
            if (requesters.size()==1){
                resultRequested = true;
                resultListener = asrResultListener;
                //做状态判断
                if(micOpened) {
                    refreshEndpointAndStart("");
                }
            }
        }else if(op.equals("stop")){
            requesters.remove(seq);
            if(requesters.size()==0){
                if(resultRequested&&micOpened&&!asrRequested){
                    stopCapture();
                }
                resultRequested = false;
                resultListener = null;
            }
        }
    }

    /**
     * 开启会话监听
     *
     * 是一个开关，start时监听开启，stop时取消监听。
     *
     * @param id 会话ID
     * @param op 开启或者停止（start:开启监听,stop:停止监听）
     * @param asrSessionListener 会话监听回调
     */
    public void toggleSessionListener(String id,String op, AsrSessionListener asrSessionListener){
        sessionId = id;
        sessionListener = asrSessionListener;
        if(op.equals("start")){
            asrRequested = true;
            if(micOpened){
                refreshEndpointAndStart("");
            }
        }else{
            if (asrRequested&&micOpened&&!resultRequested) {
                stopCapture();
            }
            asrRequested = false;
            sessionId = null;
            sessionListener = null;
        }
    }

    public boolean startCapture(String serverUrl, String params, Receiver receiver) {
        boolean started = Wyasr.startWyAsrWithParam(receiver, serverUrl, params);
        if (!started) {
            return false;
        }

        recorder.startRecording();
        stopped = false;

        new Thread() {
            @Override
            public void run() {
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                while (true) {
                    lock.lock();
                    if (stopped) {
                        lock.unlock();
                        return;
                    }
                    byteBuffer.clear();
                    int readResult = recorder.read(byteBuffer, bufferSize);
                    if (readResult > 0) {
                        byte[] array = new byte[readResult];
                        byteBuffer.get(array);
                        Wyasr.write(array);
                    }
                    lock.unlock();
                    SystemClock.sleep(1);
                }
            }
        }.start();
        return true;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isCapturing() {
        return !stopped;
    }

    /**
     * 打开麦克风
     */
    public boolean openMic() {
        micOpened = true;
        if (!asrRequested && resultRequested == false) return true;
        refreshEndpointAndStart("startAsr");
        return true;
    }

    public void closeMic() {
        micOpened = false;
        requestSeq.incrementAndGet();
        stopCapture();
    }

    public void stopCapture() {
        if (stopped) return;
        Wyasr.stopWyAsr();
        lock.lock();
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            Log.w("BetterAudioCapture", "audioRecord.stop failed", e);
        }
        stopped = true;
        lock.unlock();
    }

    /**
     * 带会话的ASR结果回调
     */
    public interface AsrSessionListener {
        /**
         * 指定会话回调
         *
         * @param sessionId 会话ID
         * @param result    asr结果
         * @param timestamp 结果到达时的时间戳(毫秒)
         */
        void onResult(String sessionId, String result, String timestamp);

        /**
         * 关注失败原因
         *
         * @param message   失败原因
         */
        void onFailure(String message);
    }

    /**
     * ASR结果回调
     */
    public interface AsrResultListener {
        /**
         * 单纯的结果回调
         *
         * @param result asr结果
         */
        void onResult(String result);

        /**
         * 关注失败原因
         * @param message   失败原因
         */
        void onFailure(String message);
    }
}
