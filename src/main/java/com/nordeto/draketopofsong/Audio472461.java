/*
 * Lists one playlist's tracks on top of AudioScreen; a tap plays a track and a long press shows
 * its details in dialog 2. Audio472461_PlaylistManager supplies the class, prefix and method
 * references passed to the base constructor. play resolves the item through resolver with a
 * PlayListener. showTrackInfo gives requestTrackInfo an InfoListener, an InfoFallback and an
 * InfoError. The success paths fill the pending fields, push them through updateTrackFields, set
 * pendingAdd and show dialog 2. Unlike the item-titled screens, the title here comes from the
 * looked-up track info, while the type and path come from the item.
 */
package com.nordeto.draketopofsong;

import android.widget.Toast;

/**
 * Audio screen 472461: the tracks of its playlist; a tap plays a track, a long press shows its info.
 */
public class Audio472461 extends AudioScreen {

    /** Kept when a track could not be downloaded (-1) or its download was cancelled (-3). */
    String trackDataError;
    /** What dialog 2 shows of a track. */
    String pendingTitle, pendingArtist, pendingAlbum, pendingComment, pendingType, pendingPath;
    /** Set once dialog 2 has been made with a track's fields. */
    boolean pendingAdd;

    public Audio472461() {
        // Passes the manager class and getPrefix(), then references for creating a load intent,
        // getting and setting the current playlist, and isLoadingOrExpanding as the loading check.
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(),
                Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
                Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::isLoadingOrExpanding);
    }

    @Override
    void play(AudioItem item) {
        // A new PlayListener per tap binds the result to this item.
        resolver.resolve(item, new PlayListener(this, item));
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // InfoError is built without the item since it writes no pending field.
        requestTrackInfo(item, new InfoListener(this, item), new InfoFallback(this, item), new InfoError(this));
    }

    /** Puts the track fields into what dialog 2 shows. */
    static void updateTrackFields(Audio472461 audio) {
        // Argument order is title, artist, album, comment, type, path; comment and type sit in the
        // fourth and fifth slots here.
        audio.setTrackInfo(audio.pendingTitle, audio.pendingArtist, audio.pendingAlbum, audio.pendingComment, audio.pendingType, audio.pendingPath);
    }

    /** Once dialog 2 has been made, drops it, so that showing it again makes it with the fields just set. */
    static void prepareDialog(Audio472461 audio) {
        // Example: while pendingAdd is false nothing is removed; once true, dialog 2 is removed so
        // the next showDialog(2) builds it with the new pending fields.
        if (audio.pendingAdd) {
            audio.removeDialog(2);
        }
    }

    /**
     * Track data callback: data goes to applyTrackData together with the item.
     */
    static final class PlayListener
            implements TrackResolver.Listener
    {
        /**
         * Set once in the constructor at the end of this class.
         */
        final Audio472461 audio ;
        final AudioItem item ;

        @Override
        public final void onResolved(TrackData trackData)
        {
            // Passes the item bound at tap time together with the data.
            Audio472461.applyTrackData(
                    audio,
                    item,
                    trackData) ;
        }
        @Override
        public final void onError(String errorMsg,int code)
        {
            // Only codes -3 and -1 store the message; other codes are ignored.
            switch (code)
            {
                case -3 :
                case -1 :
                    // No break is needed after this: it is the last statement of the switch, so
                    // nothing follows for other codes to run into.
                    audio.trackDataError = errorMsg ;
            }
        }



        PlayListener(Audio472461 audio, AudioItem item)
        {
            // Only Object's constructor runs before the two fields are assigned.
            super() ;
            this.audio = audio ;
            this.item = item ;
        }
    }

    /**
     * Fills the pending fields from the item and its track info, then shows dialog 2.
     */
    static final class InfoListener
            implements TrackInfoListener
    {
        final Audio472461 audio ;
        final AudioItem item ;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is closed first on every outcome.
            audio.removeDialog(
                    3) ;
            Audio472461.clearTrackInfo(
                    audio) ;
            // Path and type always come from the item, so they are set even when trackInfo is
            // null.
            audio.pendingPath = item.path ;
            // A null result clears title, artist and album so nothing from a previous item is shown.
            if (trackInfo != null)
            {
                // The title comes from the track info, not the item, so a null trackInfo leaves
                // the title blank.
                audio.pendingTitle = trackInfo.title ;
                audio.pendingArtist = trackInfo.artist ;
                audio.pendingAlbum = trackInfo.album ;
            }
            else
            {
                // Clear out any previous data
                audio.pendingTitle = "" ;
                audio.pendingArtist = "" ;
                audio.pendingAlbum = "" ;
            }
            // The comment is always blank on this path.
            audio.pendingComment = "" ;
            // pendingType is filled only from item.type; trackInfo has no say in it.
            audio.pendingType = item.type ;
            Audio472461.updateTrackFields(
                    audio) ;
            // Set before prepareDialog runs, unlike the Runnable path where it is set after.
            audio.pendingAdd = true ;
            // pendingAdd is already true, so dialog 2 is removed and rebuilt here every time,
            // including the first.
            Audio472461.prepareDialog(
                    audio) ;
            audio.showDialog(
                    2) ;
        }

        InfoListener(Audio472461 audio, AudioItem item)
        {
            super() ;
            this.audio = audio ;
            this.item = item ;
        }
    }

    /**
     * Fallback without track info: same pending state, with every text field empty.
     */
    static final class InfoFallback
            implements Runnable
    {
        final Audio472461 audio ;
        final AudioItem item ;

        @Override
        public final void run()
        {
            audio.removeDialog(
                    3) ;
            Audio472461.clearTrackInfo(
                    audio) ;
            // Runs before the pending fields are reset, while the track info callback runs it after.
            Audio472461.prepareDialog(
                    audio) ;
            // The path is set only after prepareDialog, yet it still reaches dialog 2 through
            // updateTrackFields below.
            audio.pendingPath = item.path ;
            // Clear out any previous data
            audio.pendingTitle = "" ;
            audio.pendingArtist = "" ;
            audio.pendingAlbum = "" ;
            audio.pendingComment = "" ;
            // Type still comes from the item, so only the text fields are blank.
            audio.pendingType = item.type ;
            Audio472461.updateTrackFields(
                    audio) ;
            // Marks dialog 2 as made, so the next long press removes it before showing it again.
            audio.pendingAdd = true ;
            audio.showDialog(
                    2) ;
        }

        InfoFallback(Audio472461 audio, AudioItem item)
        {
            super() ;
            this.audio = audio ;
            this.item = item ;
        }
    }

    /**
     * Failure path: closes dialog 3 and shows a toast, leaving the pending fields as they were.
     */
    static final class InfoError
            implements Runnable
    {
        final Audio472461 audio ;

        @Override
        public final void run()
        {
            // Neither the pending fields nor pendingAdd change on this path.
            audio.removeDialog(
                    3) ;
            Toast.makeText(
                    audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show() ;
        }

        InfoError(Audio472461 audio)
        {
            super() ;
            this.audio = audio ;
        }
    }
}
