/*
 * Builds the endpoint URLs the app calls by joining a base address, a fixed path and, for some
 * endpoints, query parameters. The base fields are public, static and not final, and every method
 * reads its base at call time. Reassigning demoBaseUrl therefore moves every endpoint except
 * getInitiatePaymentUrl, which reads paymentBaseUrl. Arguments are appended exactly as given, so a
 * value must already be in query-string form. The registration id key is REG_ID on most endpoints
 * but REGID on the contact, FCM and payment endpoints.
 */
package com.valnovio.voicefun.config;

public class ApiUrls {
    //Common
    public static String demoBaseUrl = "https://demo.service.example";
    public static String voicefunBaseUrl = "http://audio-app.example:26109";
    /**
     * Read only by getInitiatePaymentUrl; every other builder here uses demoBaseUrl.
     */
    public static String paymentBaseUrl = "https://service.example";
    public static String localBaseUrl ="http://172.16.0.160:26263";

    public static String timelineBaseUrl ="http://172.16.0.160:26263";
    public static String devBaseUrl = "http://172.16.0.97:26263";
   
    //Registration urls
    public static String getRegisterUrl(){
        return demoBaseUrl + "/vfn_register";
    }
    public static String getVerifyOTPURL(){
        return demoBaseUrl + "/vfn_verifyOTP";
    }
    public static String getResendOTPURL(){
        return demoBaseUrl + "/vfn_resendOTP";
    }
    //Profile Library Urls
    public static String getNewSetProfileUrl(){
        // Same path as getSetProfileUrl, minus the REG_ID query parameter.
        return demoBaseUrl+ "/vfn_setProfile";
    }
    public static String getLibraryImagesSummaryURL(){
        return demoBaseUrl + "/vfn_getLibraryImagesSummary";
    }
    /**
     * Both branches share the ID and REG_ID query, and isThumb only appends TYPE=thumbnail. So
     * imageId 5 and regId r1 give /vfn_getLibraryImage?ID=5&REG_ID=r1 without it and
     * /vfn_getLibraryImage?ID=5&REG_ID=r1&TYPE=thumbnail with it.
     */
    public static String getLibraryImageUrl(int imageId, String regId, boolean isThumb){
        if(!isThumb)
            return demoBaseUrl+ "/vfn_getLibraryImage?ID="+imageId+"&REG_ID="+regId;
        else
            return demoBaseUrl+ "/vfn_getLibraryImage?ID="+imageId+"&REG_ID="+regId+"&TYPE=thumbnail";
    }
    public static String getContactUsUrl(String regId){
        return demoBaseUrl+ "/vfn_contactUs?REGID="+regId;
    }
    public static String getProfileUrl(String regId){
        return demoBaseUrl+ "/vfn_getProfile?REG_ID="+regId;
    }
    public static String getSetProfileUrl(String regId){
        return demoBaseUrl+ "/vfn_setProfile?REG_ID="+regId;
    }
    public static String getSetProfilePicUrl(String regId){
        return demoBaseUrl+ "/vfn_setProfilePic?REG_ID="+regId;
    }
    //Category Urls
    public static String getCategorySummaryURL(){
        return demoBaseUrl+ "/vfn_GetGreetings";
    }
    /**
     * Key order is REG_ID then IMAGE_ID, so regId r1 and imgId 7 give
     * /vfn_GetCategoryImage?REG_ID=r1&IMAGE_ID=7.
     */
    public static String getCategoryImageUrl(String regId, int imgId){
        return demoBaseUrl+ "/vfn_GetCategoryImage?REG_ID="+regId+"&IMAGE_ID="+imgId;
    }
    public static String getCategorySongUrl(String regId, int songId){
        return demoBaseUrl+ "/vfn_GetCategorySong?REG_ID="+regId+"&SONG_ID="+songId;
    }

    //Effects Urls
    public static String getEffectCategoryURL(){
        return demoBaseUrl+ "/vfn_getCategoryList";
    }
    public static String getEffectCategoryIconURL(){
        return demoBaseUrl+ "/vfn_getCategoryIcon";
    }
    public static String getEffectsCategoryItemsURL(){
        return demoBaseUrl+ "/vfn_getCategoryItems";
    }

    //Setup FCMUrl
    public static String getSetFcmTokenUrl(String regId){
        return demoBaseUrl+ "/vfn_setFCMToken?REGID="+regId;
    }

    //Time Line
    public static String getTimeLineURL(){
        return demoBaseUrl+ "/vfn_GetTimeLine";
    }
    public static String getTimeLineActionURL(){
        return demoBaseUrl+ "/vfn_TimeLineAction";
    }

    //Payment Urls
    public static String getPaymentProductsUrl(String regId){
        return demoBaseUrl+"/vfn_getPaymentProducts?REGID="+regId;
    }
    /**
     * The only builder on paymentBaseUrl; it always sends DEVICE=Android, and prodId is inserted
     * as given, like regId.
     */
    public static String getInitiatePaymentUrl(String regId, String prodId){
        return paymentBaseUrl+"/vfn_initiatePayment?REGID="+regId+"&PRODID="+prodId+"&DEVICE=Android";
    }
    public static String getTimeLinePostURL(){
        // Posted to the same service the timeline is read from.
        return demoBaseUrl + "/vfn_PostOnTimeLine";
    }

    //Call recording Urls
    public static String getCallRecordingDetailsURL(){
        return demoBaseUrl+"/vfn_GetCallRecordingDetails";
    }
    public static String getVoiceRecordingAudioUrl(String recId){
        return demoBaseUrl+"/vfn_getVoiceRecordingAudio?REC_ID="+recId;
    }

    //Credits Details
    public static String getLastCallTransactionSummary(){
        return demoBaseUrl+"/vfn_getLastCallTransactionSummary";
    }

    /**
     * This and the builders below take no arguments and return a bare path, so any request data
     * has to be added by the caller, for example as parameters on a RequestTask.
     */
    public static String getLeaderBoardURL() {
        return demoBaseUrl+"/vfn_getLeaderBoardVoiceRec";
    }

    public static String getContestantsProfileURL() {
        return demoBaseUrl+"/vfn_getContestantDetailsVoiceRec";
    }

    public static String getSubmitContestURL() {
        return demoBaseUrl+"/vfn_submitVoiceRec";
    }

    public static String getContestDetailsURL() {
        return demoBaseUrl+"/vfn_getActiveContest";
    }

    public static String getRecordingLikeURL() {
        return demoBaseUrl+"/vfn_likeRecordVoiceRec";
    }

    public static String getBannersUpdateURL() {
        return demoBaseUrl+"/vfn_GetBannersInfo";
    }

    public static String getCreditsTransactionForAd() {
        return demoBaseUrl+"/vfn_creditTransaction";
    }

    public static String getContestRulesURL() {
        return demoBaseUrl+"/vfn_getContestRules";
    }
}
