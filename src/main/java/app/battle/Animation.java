/*
 * Plays one action's frames: draw renders the current AnimationFrame, then advances frameIndex
 * once that frame's duration has passed since lastFrameTime, and the animType argument decides
 * whether it wraps, stops or holds. State kept across calls is frameIndex, lastFrameTime, playing
 * and restartFrame, which every draw call overwrites with restartAt and reset later reads. load
 * fills the frame array from a stream, while copyFrom shares another animation's frames but starts
 * its own playback state.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//單個動作的動畫序列
//管理單個動作的 AnimationFrame 陣列
//處理循環、單次播放等模式並提供碰撞框
public class Animation {

    private int frameCount;
    /**
     * copyFrom fills a new array with the same AnimationFrame objects, so copies share frame data.
     */
    private AnimationFrame[] frames;
    private int frameIndex = 0;
    int playMode;
    int loopFrame;

    /**
     * Zero until reset runs, so the first draw after construction or copyFrom sees a huge elapsed
     * time and advances at once.
     */
    long lastFrameTime = 0L;
    /**
     * Cleared when mode 1 or a mode from 5 finishes; only mode 1 checks it, and reset sets it true
     * again.
     */
    boolean playing = true;

    /**
     * Position, playing and timer are not copied, so the copy starts at frame 0 and playing.
     */
    public void copyFrom(Animation a) {
        frameCount = a.frameCount;
        frames = new AnimationFrame[frameCount];
        playMode = a.playMode;
        loopFrame = a.loopFrame;
        for (int i = 0; i < frameCount; i++) {
            frames[i] = a.frames[i];
        }
    }

    //為此動畫的當前幀設定分層資料
    public void countLayerUse(byte[] counts) {
        frames[frameIndex].countLayerUse(counts);
    }

    //播放動畫並渲染當前幀
    //animType：0=循環播放, 1=單次播放, 2=播放到最後一幀, 3=靜止幀, 4=同2但完成時返回100, >=5=每幀切換翻轉旗標
    //返回：0=仍在播放中, 1=已完成, 100=模式4已完成
    public int draw(Graphics g, int screenX, int screenY, int animType, int stillFrame, int flipFlag, int restartAt, int lastTime, Image image) {
        // The restartAt argument becomes restartFrame, the frame that wrapping and reset() return
        // to.
        this.restartFrame = restartAt;
        // Mode 3 draws frame stillFrame and returns 1 on every call without advancing.
        if (animType == 3) {
            //直接繪製指定的靜態幀
            frames[stillFrame].draw(g, screenX, screenY, flipFlag, lastTime, image, restartAt);
            return 1;
        }
        // The frame is drawn before any advance, so a step taken on this call shows on the next
        // one.
        if (animType < 5) {
            //繪製當前幀
            frames[frameIndex].draw(g, screenX, screenY, flipFlag, lastTime, image, restartAt);
        } else if (animType >= 5) {
            if (flip) {
            }
            frames[frameIndex].draw(g, screenX, screenY, flipFlag, lastTime, image, restartAt);
        }
        //如果是時間更新幀
        if (System.currentTimeMillis() - lastFrameTime > frames[frameIndex].getDuration()) {
            lastFrameTime = System.currentTimeMillis();
            // Mode 0 example: with 4 frames and restartAt 2 the frames run 0, 1, 2, 3, 2, 3 and so
            // on; with restartAt 0 they wrap to 0.
            if (animType == 0) {
                frameIndex++;
                if (frameIndex >= frameCount) {
                    if (restartAt > 0) {
                        frameIndex = restartFrame;
                    } else {
                        //重設為起始幀
                        frameIndex = 0;
                    }
                    return 0;
                }
            } else if (animType == 1) {
                if (playing) {
                    frameIndex++;
                }
                // With restartAt above 0, mode 1 ends one frame early: with 5 frames and restartAt
                // 1, the advance that makes the index 4 sets it to 1 and returns 1.
                if (restartAt > 0) {
                    if (frameIndex >= frameCount - 1) {
                        frameIndex = restartFrame;
                        playing = false;
                        return 1;
                    }
                } else if (frameIndex >= frameCount) {
                    frameIndex = 0;
                    playing = false;
                    return 1;
                }
            } else if (animType == 3) {
                return 1;
            } else if (animType == 2) {
                // Modes 2 and 4 hold the last frame and report completion each time its duration
                // passes again.
                if (frameIndex < frameCount - 1) {
                    frameIndex++;
                } else {
                    return 1;
                }
            } else if (animType == 4) {
                if (frameIndex < frameCount - 1) {
                    frameIndex++;
                } else {
                    return 100;
                }
            } else if (animType >= 5) {
                // Modes from 5 toggle flip on every step and wrap to 0 with a return of 1 after
                // the last frame.
                flip = !flip;
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                    playing = false;
                    return 1;
                }
            }
        }
        //仍在播放中
        return 0;
    }

    int restartFrame;
    boolean flip;

    /**
     * Reads restartFrame as left by the latest draw call and restarts the frame timer, so the next
     * frame change waits a full duration.
     */
    public void reset() {
        if (restartFrame > 0) {
            frameIndex = restartFrame;
        } else {
            frameIndex = 0;
        }
        playing = true;
        lastFrameTime = System.currentTimeMillis();
    }

    //從資料流載入動畫，包括所有幀
    public void load(DataInputStream din) {
        try {
            frameCount = din.readInt();
            playMode = din.readInt();
            loopFrame = din.readInt();
            //模式小於 4 時不使用循環幀
            if (playMode < 4) {
                loopFrame = -1;
            }
            //載入幀
            frames = new AnimationFrame[frameCount];
            for (int c = 0; c < frameCount; c++) {
                frames[c] = new AnimationFrame();
                frames[c].load(din);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //根據 subIndex 取得當前幀的碰撞框
    public Rect getHitBox(int subIndex) {
        // An empty frame array gives null; Role.getHitBox turns that into a zero-size Rect.
        if (frames.length < 1) {
            return null;
        }
        //索引超出範圍時重設
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
        return frames[frameIndex].findSub(subIndex);
    }

    public AnimationFrame getFrame() {
        return frames[frameIndex];
    }

    public int getFrameIndex() {
        return frameIndex;
    }
}
