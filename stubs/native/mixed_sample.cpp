// Stand-in for the ticket recognizer library mixed_sample, the JNI behind Tutorial2Activity's
// ScannerInit, ScannerProcessFrame and ScannerReset. Instead of reading a printed ticket it
// decodes a QR code in the gray frame (OpenCV contrib's WeChatQRCode: Debian's QRCodeDetector is
// built without a decoder) that holds the ticket as
// "TYPE:6_49;DATE:15:06:2016-18:06:2016;NUMBERS:1 2 3 4 5 6;" and answers with the scanner
// states in the "KEY:value;" form the activity parses:
//   MODE:SCAN;SCANNER:READY;   while no QR code is read
//   MODE:RECG;FRAMES:n;        n = 0..14, from the frame the code is read on
//   MODE:PROC;FRAMES:n;        n = 0..4
//   MODE:IDLE;STATE:RECO_DONE;TYPE:..;DATE:..;NUMBERS:..;   once, or MODE:IDLE; for no ticket
// then MODE:SCAN;SCANNER:READY; again, without looking, until ScannerReset or ScannerInit.
#include <jni.h>

#include <mutex>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/wechat_qrcode.hpp>

enum State { SCAN, RECG, PROC, DONE };

static const int RECG_FRAMES = 15;
static const int PROC_FRAMES = 5;
static const std::string READY = "MODE:SCAN;SCANNER:READY;";

static std::mutex lock;
static std::string country;
static State state = SCAN;
static int frames = 0;
static std::string text;

static void reset() {
    state = SCAN;
    frames = 0;
    text.clear();
}

// The text between "key:" and the next ';', or "" when there is none.
static std::string field(const std::string &s, const std::string &key) {
    size_t start = s.find(key + ":");
    if (start == std::string::npos)
        return "";
    start += key.size() + 1;
    size_t end = s.find(';', start);
    return end == std::string::npos ? "" : s.substr(start, end - start);
}

static std::string step(const cv::Mat &gray) {
    if (state == SCAN) {
        std::vector<std::string> codes = cv::wechat_qrcode::WeChatQRCode().detectAndDecode(gray);
        if (codes.empty())
            return READY;
        text = codes[0];
        state = RECG;
        frames = 0;
    }
    if (state == RECG && frames < RECG_FRAMES)
        return "MODE:RECG;FRAMES:" + std::to_string(frames++) + ";";
    if (state == RECG) {
        state = PROC;
        frames = 0;
    }
    if (state == PROC && frames < PROC_FRAMES)
        return "MODE:PROC;FRAMES:" + std::to_string(frames++) + ";";
    if (state == PROC) {
        state = DONE;
        std::string type = field(text, "TYPE"), numbers = field(text, "NUMBERS");
        if (type.empty() || numbers.empty())
            return "MODE:IDLE;";
        return "MODE:IDLE;STATE:RECO_DONE;TYPE:" + type + ";DATE:" + field(text, "DATE") +
               ";NUMBERS:" + numbers + ";";
    }
    return READY;
}

extern "C" {

JNIEXPORT void JNICALL Java_vxg_lotto_ont_Tutorial2Activity_ScannerInit(JNIEnv *env, jobject, jstring jcountry) {
    std::lock_guard<std::mutex> guard(lock);
    if (jcountry) {
        const char *c = env->GetStringUTFChars(jcountry, nullptr);
        country = c;
        env->ReleaseStringUTFChars(jcountry, c);
    }
    reset();
}

JNIEXPORT jstring JNICALL Java_vxg_lotto_ont_Tutorial2Activity_ScannerProcessFrame(JNIEnv *env, jobject, jlong matAddrGr,
                                                                                 jlong, jint) {
    std::lock_guard<std::mutex> guard(lock);
    return env->NewStringUTF(step(*(cv::Mat *) matAddrGr).c_str());
}

JNIEXPORT void JNICALL Java_vxg_lotto_ont_Tutorial2Activity_ScannerReset(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(lock);
    reset();
}

}
