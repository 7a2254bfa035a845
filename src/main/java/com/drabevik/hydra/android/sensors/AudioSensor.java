/*
 * Records mono 16-bit PCM from the microphone at 11025 Hz on a worker thread and reads the stream
 * until told to stop. A volatile isRunning flag is shared between the caller and that thread.
 * start() sets the flag and launches the thread, stop() clears it, and the thread clears it itself
 * when the recorder cannot open or a read fails. start() returns false while a recording is
 * active.
 */
package com.drabevik.hydra.android.sensors;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.drabevik.hydra.android.R;

import java.lang.reflect.Field;

public class AudioSensor extends BaseSensor {
  private static final int SAMPLE_RATE = 11025;
  private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

  /**
   * Written by the caller and by the recorder thread, and polled by the read loop, so it is
   * volatile.
   */
  private volatile boolean isRunning;
  private Thread recorder;

  public AudioSensor(Context ctx, SensorCallback callback) {
    super(ctx, callback);
  }

  @Override
  public boolean start() {
    boolean res;
    
    if (isRunning) {
      res = false;
    }
    else {
      final int channel = getChannelMono();
      // Returns a size in bytes, or a negative error code that the switch below reports through
      // the callback.
      final int minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, ENCODING);

      switch (minBufSize) {
        case AudioRecord.ERROR_BAD_VALUE:
        case AudioRecord.ERROR:
          callback.onSensorError();
          res = false;
          break;
        default:
          // A thread that stop() has ended may still be reading: it finishes before a new one starts.
          if (recorder != null) {
            try {
              recorder.join();
            }
            catch (InterruptedException e) {}
          }
          isRunning = true;
          
          recorder = new Thread(new Runnable() {
            public void run() {
              // The recorder's internal buffer is five times the minimum, which leaves slack while
              // each read takes only part of it.
              final AudioRecord audio = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, channel, ENCODING, minBufSize * 5);
              
              // The microphone may be busy or not allowed: nothing records, and start() may run again.
              if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
                isRunning = false;
                audio.release();
                return;
              }
              
              audio.startRecording();
              
              // minBufSize counts bytes and each sample is a two-byte short, so for example 1024
              // bytes gives 512 shorts per read.
              final int dataLen = minBufSize / 2;
              final short data[] = new short[dataLen];

              while (isRunning) {
                int shortsRead = audio.read(data, 0, dataLen);
                
                switch (shortsRead) {
                  case AudioRecord.ERROR_INVALID_OPERATION:
                  case AudioRecord.ERROR_BAD_VALUE:
                    isRunning = false;
                    break;
                }
              }

              audio.stop();
              audio.release();
            }
          });
          recorder.start();

          res = true;
          break;
      }
    }
    
    return res;
  }

  @Override
  public boolean stop() {
    // Only clears the flag. The thread stops and releases the recorder once its current read
    // returns, and the next start() joins it first.
    isRunning = false;
    return true;
  }

  @Override
  public boolean isRunning() {
    return isRunning;
  }

  /**
   * Looks up CHANNEL_IN_MONO by reflection, falls back to CHANNEL_CONFIGURATION_MONO, and returns
   * 0 if neither field exists.
   */
  private int getChannelMono() {
    int ret;
    
    try {
      Field f = AudioFormat.class.getField("CHANNEL_IN_MONO");
      ret = f.getInt(null);
    }
    catch (Exception e1) {
      try {
        Field f = AudioFormat.class.getField("CHANNEL_CONFIGURATION_MONO");
        ret = f.getInt(null);
      }
      catch (Exception e2) {
        ret = 0;
      }
    }
    
    return ret;
  }

}
