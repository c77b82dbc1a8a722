/*
 * Playback listener tied to one Radio238978 and one AudioItem: track info is handed on to
 * Radio238978 together with both, and for error codes -3 and -1 the error string is kept in the
 * radio's lastBadHtml.
 */
package com.mivorio.dev335074.app440690;

final class Radio238978$15 implements com.mivorio.dev335074.app440690.StreamInfoTask.PlaybackListener
{

    @Override
    public final void onTrackInfo(MediaTrack track)
    {
        Radio238978.access$3100(radio, item, track);
    }

    @Override
    public final void onError(String mediaTrackString, int exceptionCode)
    {
        // Other codes are ignored and leave lastBadHtml unchanged.
        if (exceptionCode == -3 || exceptionCode == -1)
        {
            radio.lastBadHtml = mediaTrackString;
        }
    }

    Radio238978$15(Radio238978 radio1, com.mivorio.dev335074.app440690.AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    final Radio238978 radio;
    final com.mivorio.dev335074.app440690.AudioItem item;
}
