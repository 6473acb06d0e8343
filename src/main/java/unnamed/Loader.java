package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// 载入画面（界面 1）、背景音乐（1 野外，2 战斗，3 首领战）和音乐开关 - 单例模式
public final class Loader {

    private static Loader instance = null;
    private byte[][] tracks = new byte[4][]; // /sound/1.mid .. /sound/3.mid
    private int loaded; // 已载入的曲数
    private int track; // 当前（记住的）曲目，0 = 无
    private Player player;
    private boolean musicOn = true;

    public static Loader getInstance() {
        if (instance == null) {
            instance = new Loader();
        }
        return instance;
    }

    // 读取音乐开关
    private Loader() {
        try {
            RecordStore store = RecordStore.openRecordStore("set", true);
            if (store.getNumRecords() > 0) {
                this.musicOn = store.getRecord(1)[0] != 0;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("load set rms error!");
        }
    }

    public final boolean isLoaded() {
        return this.loaded == 3;
    }

    // 每帧载入一首曲子，全部载入后进入标题画面
    public final void update() {
        if (this.loaded == 3) {
            GameCanvas.screenState = 2;
            return;
        }
        this.loaded++;
        try {
            InputStream in = GameCanvas.getResourceStream(this.getClass(), "/sound/" + this.loaded + ".mid");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            this.tracks[this.loaded] = out.toByteArray();
        } catch (Exception e) {
            System.out.println("load sound error!" + this.loaded);
        }
    }

    public static void draw(Graphics g) {
        g.drawString("加载中...", 120, 140, 17);
        g.drawRect(40, 170, 160, 4);
        g.fillRect(40, 170, 160 * instance.loaded / 3, 4);
    }

    // 循环播放曲目；同一曲正在播放则不重来；音乐关闭时只记住曲目
    public final void playTrack(int track) {
        if (track == this.track && this.player != null) {
            return;
        }
        this.stopMusic();
        this.track = track;
        if (!this.musicOn || this.tracks[track] == null) {
            return;
        }
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.tracks[track]), "audio/midi");
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Throwable e) {
            this.stopMusic();
        }
    }

    public final void stopMusic() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable e) {
            }
            this.player = null;
        }
    }

    // 当前界面的曲目：战斗保留已选的战斗曲，游戏结束和结局无曲
    public final int trackForScreen() {
        switch (GameCanvas.screenState) {
            case 4:
            case 18:
                return 0;
            case 11:
                return this.track == 3 ? 3 : 2;
            default:
                return 1;
        }
    }

    public final boolean isMusicOn() {
        return this.musicOn;
    }

    public final void setMusicOn(boolean on) {
        this.musicOn = on;
        if (on) {
            this.playTrack(this.track);
        } else {
            this.stopMusic();
        }
        this.save();
    }

    // 保存音乐开关
    public final void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("set", true);
            byte[] data = {(byte) (this.musicOn ? 1 : 0)};
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save set rms error!");
        }
    }
}
