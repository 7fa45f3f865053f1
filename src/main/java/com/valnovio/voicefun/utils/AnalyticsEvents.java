/*
 * Holds the fixed strings used as analytics event names and parameter keys, grouped into nested
 * classes by app area: click events, FFmpeg conversion events, parameter keys, language events and
 * the contest flow. Nothing here logs anything; other code reads these static fields and passes
 * the strings on. Names in Vf2ClickEvents and FfmpegEvents start with "vf2_", names in
 * LanguageCodes and ContestEvents start with "vfn_", and the parameter keys have no prefix, so a
 * prefix filter in reports separates the groups.
 */
package com.valnovio.voicefun.utils;

public class AnalyticsEvents {

    /**
     * Each value is usually the field name in snake case with "vf2_" in front, so clickCategory
     * becomes "vf2_click_category". A few strings differ from their field names, so check the
     * string itself before relying on the pattern.
     */
    public static class Vf2ClickEvents {
        public static String clickPopupBanner = "vf2_click_popup_banner";

        /**
         * All six home-menu names share the prefix "vf2_click_home_menu_", so one prefix match
         * counts every home-menu tap. A new menu item needs the same prefix to be included.
         */
        public static String clickHomeMenuVoiceChanger = "vf2_click_home_menu_voice_changer";
        public static String clickHomeMenuRecordings = "vf2_click_home_menu_recordings";
        public static String clickHomeMenuTrending = "vf2_click_home_menu_trending";
        public static String clickHomeMenuProfile = "vf2_click_home_menu_profile";
        public static String clickHomeMenuGreetings = "vf2_click_home_menu_greetings";
        public static String clickHomeMenuFunCall = "vf2_click_home_menu_fun_call";

        /**
         * The name carries no category identity. To tell categories apart a caller has to attach
         * parameters, and CategoryExtraKeys holds matching key names such as "category_id".
         */
        public static String clickCategory = "vf2_click_category";

        //create greeting
        public static String clickCreateGreetingSelectImage = "vf2_click_create_greeting_select_image";
        /**
         * The greeting group pairs the tap that opens a step with the event for its outcome, for
         * example record_voice with voice_added and select_song with song_selected. Comparing the
         * two counts shows how many users finish each step.
         */
        public static String clickCreateGreetingRecordVoice = "vf2_click_create_greeting_record_voice";
        public static String clickCreateGreetingVoiceAdded = "vf2_click_create_greeting_voice_added";
        public static String clickCreateGreetingVoiceDeleted = "vf2_click_create_greeting_voice_deleted";
        public static String clickCreateGreetingSelectSong = "vf2_click_create_greeting_select_song";
        public static String clickCreateGreetingImageSelected = "vf2_click_create_greeting_image_selected";
        public static String clickCreateGreetingSongSelected = "vf2_click_create_greeting_song_selected";
        public static String clickCreateGreetingImageUploaded = "vf2_click_create_greeting_image_uploaded";
        public static String clickCreateGreetingCreated = "vf2_click_create_greeting_created";

        //voice record
        public static String clickVoiceChangerRecordStarted = "vf2_click_voice_changer_record_started";
        public static String clickVoiceChangerRecordFinished = "vf2_click_voice_changer_record_finished";
        public static String clickVoiceChangerRecordRestarted = "vf2_click_voice_changer_record_restarted";
        /**
         * Unlike the field names, the effect strings put "record_" after "voice_changer_", giving
         * "vf2_click_voice_changer_record_effect_selected". Search reports by the string, not by a
         * name built from the field.
         */
        public static String clickVoiceChangerEffectSelected = "vf2_click_voice_changer_record_effect_selected";
        public static String clickVoiceChangerEffectPlayed = "vf2_click_voice_changer_record_effect_played";
        public static String clickVoiceChangerRecordEdited = "vf2_click_voice_changer_record_edited";

        //select image
        public static String clickSelectImageUploading = "vf2_click_select_image_uploading";
        /**
         * Direct image selection and the library picker below use the same three suffixes:
         * uploading, selected and uploaded. They are told apart only by "select_image" versus
         * "pick_library_image" in the name.
         */
        public static String clickSelectImageSelected = "vf2_click_select_image_selected";
        public static String clickSelectImageUploaded = "vf2_click_select_image_uploaded";

        //pick from library
        public static String clickPickLibraryImageUploading = "vf2_click_pick_library_image_uploading";
        public static String clickPickLibraryImageSelected = "vf2_click_pick_library_image_selected";
        public static String clickPickLibraryImageUploaded = "vf2_click_pick_library_image_uploaded";

        //select song
        public static String clickSelectSongSelected = "vf2_click_select_song_selected";
        public static String clickSelectSongCancelled = "vf2_click_select_song_cancelled";

        //Nav menu clicks
        public static String clickNavMenuHome = "vf2_click_nav_menu_home";
        /**
         * Navigation-menu names use "vf2_click_nav_menu_", which differs from the home-menu prefix
         * above. Profile and recordings exist in both menus and are counted apart depending on
         * which menu was tapped.
         */
        public static String clickNavMenuFaq = "vf2_click_nav_menu_faq";
        public static String clickNavMenuFeedback = "vf2_click_nav_menu_feedback";
        public static String clickNavMenuProfile = "vf2_click_nav_menu_profile";
        public static String clickNavMenuHomeAgain = "vf2_click_nav_menu_home";
        public static String clickNavMenuRecordings = "vf2_click_nav_menu_recordings";

        //Bottom menu opts greetings page
        public static String clickBottomMenuGreetingSave = "vf2_click_bottom_menu_greeting_save";
        /**
         * The greeting and voice bottom menus use the same seven suffixes: save, post, share,
         * whatsapp, sharechat, share_more and reset. Only "greeting" or "voice" differs, so a
         * change to one list needs the same change in the other to keep reports comparable.
         */
        public static String clickBottomMenuGreetingPost = "vf2_click_bottom_menu_greeting_post";
        public static String clickBottomMenuGreetingShare = "vf2_click_bottom_menu_greeting_share";
        public static String clickBottomMenuGreetingWhatsapp = "vf2_click_bottom_menu_greeting_whatsapp";
        public static String clickBottomMenuGreetingSharechat = "vf2_click_bottom_menu_greeting_sharechat";
        public static String clickBottomMenuGreetingShareMore = "vf2_click_bottom_menu_greeting_share_more";
        public static String clickBottomMenuGreetingReset = "vf2_click_bottom_menu_greeting_reset";

        //Bottom menu opts voice page
        public static String clickBottomMenuVoiceSave = "vf2_click_bottom_menu_voice_save";
        public static String clickBottomMenuVoicePost = "vf2_click_bottom_menu_voice_post";
        public static String clickBottomMenuVoiceShare = "vf2_click_bottom_menu_voice_share";
        public static String clickBottomMenuVoiceWhatsapp = "vf2_click_bottom_menu_voice_whatsapp";
        public static String clickBottomMenuVoiceSharechat = "vf2_click_bottom_menu_voice_sharechat";
        public static String clickBottomMenuVoiceShareMore = "vf2_click_bottom_menu_voice_share_more";
        public static String clickBottomMenuVoiceReset = "vf2_click_bottom_menu_voice_reset";

        //Profile actions
        public static String clickProfileEditing = "vf2_click_profile_editing";
        /**
         * Profile events come in progress and result pairs, such as selecting_image then
         * image_selected and saving then saved. A progress event with no following result marks an
         * abandoned action.
         */
        public static String clickProfileAppShared = "vf2_click_profile_app_shared";
        public static String clickProfileSelectingImage = "vf2_click_profile_selecting_image";
        public static String clickProfileImageSelected = "vf2_click_profile_image_selected";
        public static String clickProfileSaving = "vf2_click_profile_saving";
        public static String clickProfileSaved = "vf2_click_profile_saved";

        //contest opts
        public static String clickUploadRecord = "vf2_click_upload_record";
        /**
         * These contest taps sit in the vf2_ click group, while the fuller contest funnel uses the
         * vfn_contest_ names in ContestEvents, so the two sets report under different prefixes.
         */
        public static String clickCreateNewRecord = "vf2_click_create_new_record";
        public static String clickOpenLeaderboard = "vf2_click_open_leaderboard";
        public static String clickOwnProfile = "vf2_click_own_profile";
    }

    /**
     * Three names cover one conversion run: started, then either finished or error. Started minus
     * the other two gives the runs that logged no outcome.
     */
    public static class FfmpegEvents {
        public static String ffmpegConversionStarted = "vf2_ffmpeg_conversion_started";
        public static String ffmpegConversionFinished = "vf2_ffmpeg_conversion_finished";
        public static String ffmpegConversionError = "vf2_ffmpeg_conversion_error";
    }

    /**
     * These strings have no vf2_ or vfn_ prefix and read as parameter names rather than events,
     * meant to be attached to an event such as clickCategory.
     */
    public static class CategoryExtraKeys {
        public static String categoryName = "category_name";
        public static String categoryId = "category_id";
        public static String categoryImageId = "category_image_id";
        public static String categorySongId = "category_song_id";

        /**
         * The voice-effect keys share this class with the category keys and give id and name
         * parameters for the voice changer effect events.
         */
        public static String voiceChangerEffectId = "voice_changer_effect_id";
        public static String voiceChangerEffectName = "voice_changer_effect_name";
    }

    /**
     * The values are event-style names with the prefix "vfn_language_", not ISO language codes.
     * Passing them to new Locale, as LocaleManager does with its stored language, would not select
     * English, Hindi or Bengali.
     */
    public static class LanguageCodes {
        public static String languageEnglish = "vfn_language_english";
        public static String languageHindi = "vfn_language_hindi";
        public static String languageBengali = "vfn_language_bengali";
    }

    /**
     * Fields are laid out in funnel order: app opened, contest banner and screen, recording and
     * voice choice, preview, submission, saved uploads, leaderboard and profile lists, then rules
     * and the popup banner.
     */
    public static class ContestEvents {
        public static String contestOpenAppMainScreen = "vfn_contest_open_app_main_screen";
        
        public static String contestClickContestBanner = "vfn_contest_click_contest_banner";
        public static String contestOpenContestMainScreen = "vfn_contest_open_contest_main_screen";
        
        public static String contestClickNewRecording = "vfn_contest_click_new_recording";
        public static String contestOpenRecordingScreen = "vfn_contest_open_recording_screen";
        public static String contestClickStartRecording = "vfn_contest_click_start_recording";
        public static String contestCompleteRecording = "vfn_contest_complete_recording";
        public static String contestRestartRecording = "vfn_contest_restart_recording";
        /**
         * Each voice choice (original, child, male) has its own event rather than one event with a
         * parameter, so adding a voice means adding a field.
         */
        public static String contestClickOriginalVoice = "vfn_contest_click_original_voice";
        public static String contestClickChildVoice = "vfn_contest_click_child_voice";
        public static String contestClickMaleVoice = "vfn_contest_click_male_voice";
        
        public static String contestOpenPreviewRecordingScreen = "vfn_contest_open_preview_recording_screen";

        /**
         * The submission names cover the tap, its two outcomes (fail and success) and sharing
         * after submission.
         */
        public static String contestClickSubmitButton = "vfn_contest_click_submit_contest_button";
        public static String contestFailRecSubmission = "vfn_contest_fail_rec_submission";
        public static String contestSuccessRecSubmission = "vfn_contest_sucess_rec_submission";
        public static String contestClickedShareAfterSubmission = "vfn_contest_clicked_share_button_after_submission";

        public static String contestClickSaveButton = "vfn_contest_click_save_contest_button";
        public static String contestClickUploadOption = "vfn_contest_click_upload_option";
        public static String contestClickSubmitFromSavedRec = "vfn_contest_click_submit_contest_from_saved_rec";
        public static String contestClickLeaderboardOption = "vfn_contest_click_leaderboard_option";
        public static String contestLoadLeaderboardRecordingsList = "vfn_contest_load_leaderboard_recordings_list";
        public static String contestClickMyProfileOption = "vfn_contest_click_myprofile_option";
        public static String contestLoadMyProfileRecordingsList = "vfn_contest_load_myprofile_recordings_list";
        public static String contestShareRecFromMyProfile = "vfn_contest_share_rec_from_myprofie";

        public static String contestClickContestRules = "vfn_contest_click_contest_rules";
        
        /**
         * These two leave "contest_" out of the string, giving "vfn_popup_banner_shown", so a
         * filter on "vfn_contest_" will not include them.
         */
        public static String contestPopupBannerShown = "vfn_popup_banner_shown";
        public static String contestPopupBannerClicked = "vfn_popup_banner_clicked";

    }
}
