// Stand-in for ijkplayer's ITrackInfo (tv.danmaku.ijk.media, native, not served): a media track as the
// stand-in IjkMediaPlayer reports it.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {

    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();

    String getLanguage();
}
