// Stand-in for ijkplayer's IjkTrackInfo (tv.danmaku.ijk.media, native, not served): a track type and
// its language.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {

    private final int trackType;
    private final String language;

    /**
     * Takes type and language directly, unlike ijkplayer's, which reads them from stream metadata.
     */
    public IjkTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    @Override
    public String getLanguage() {
        return language;
    }
}
