/*
 * Holds one inning's record of a two-sided game as a mutable bean. It keeps shared fields for the
 * inning number, play time, pause flag and table and company codes, plus a mirrored left and right
 * set for member code, game code, name, handicap, ball, average, high run, total score and inning
 * score. Each getter and setter pair copies the value straight through with no checks, so nulls
 * and negative numbers are stored as given. The fields have no access modifier, so classes in the
 * same package can also read or write them directly.
 */
package kr.co.galnevia.galnevia.web.info;

public class InfoInningData {
    /**
     * Kept as text, unlike the boolean result in InfoLiveInningData. It stays null until setResult
     * is called.
     */
    String result;
    int inning;
    /**
     * Defaults to 0 when never set, like every int field here. No unit or range is enforced.
     */
    int playTime;
    String pauseYn;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * cbtCode is a string but cbtName is an int, so the two are not interchangeable when copying
     * values between them.
     */
    String cbtCode;
    String comCode;
    int cbtName;
    int cgcode;

    /**
     * Totals for each side, separate from the per-inning scores below. Both start at 0.
     */
    int leftScore;
    int rightScore;

    String isTurn; // 최신게임여부(Y/N)

    //좌우구분
    String leftMemCode; // 왼쪽 회원코드
    int leftCpCode; // 왼쪽 게임코드
    String leftName; // 왼쪽이름
    int leftHandy; // 핸디
    String leftBallColor; // 공번호
    /**
     * The average is stored as a string, so this class does no arithmetic on it and keeps whatever
     * formatting the caller supplies.
     */
    String leftAvg; //에버리지
    int leftHr; //하이런

    /**
     * Score for the current inning only, while leftScore holds the running total.
     */
    int leftInningScore; // 이닝 스코어


    /**
     * The right-side fields mirror the left ones one to one, so a field added to one side usually
     * needs its twin on the other.
     */
    String rightMemCode; // 오른쪽 회원코드
    int rightCpCode; // 오른쪽 게임코드
    String rightName; // 오른쪽 이름
    int rightHandy; // 핸디
    String rightBallColor; // 공번호
    String rightAvg; //에버리지
    int rightHr; //하이런
    int rightInningScore; // 이닝 스코어

    /**
     * Like isTurn, this flag is a string rather than a boolean, so callers compare it as text.
     */
    String realTimemovieYn; // 동영상 재생 여부 Y/N

    public String getCbtCode() {
        return cbtCode;
    }

    public void setCbtCode(String cbtCode) {
        this.cbtCode = cbtCode;
    }

    public String getComCode() {
        return comCode;
    }

    public void setComCode(String comCode) {
        this.comCode = comCode;
    }

    public int getCbtName() {
        return cbtName;
    }

    public void setCbtName(int cbtName) {
        this.cbtName = cbtName;
    }

    public int getCgcode() {
        return cgcode;
    }

    public void setCgcode(int cgcode) {
        this.cgcode = cgcode;
    }

    public int getInning() {
        return inning;
    }

    public void setInning(int inning) {
        this.inning = inning;
    }

    public String getIsTurn() {
        return isTurn;
    }

    public void setIsTurn(String isTurn) {
        this.isTurn = isTurn;
    }

    public String getLeftMemCode() {
        return leftMemCode;
    }

    public void setLeftMemCode(String leftMemCode) {
        this.leftMemCode = leftMemCode;
    }

    public int getLeftCpCode() {
        return leftCpCode;
    }

    public void setLeftCpCode(int leftCpCode) {
        this.leftCpCode = leftCpCode;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public int getLeftHandy() {
        return leftHandy;
    }

    public void setLeftHandy(int leftHandy) {
        this.leftHandy = leftHandy;
    }

    public String getLeftBallColor() {
        return leftBallColor;
    }

    public void setLeftBallColor(String leftBallColor) {
        this.leftBallColor = leftBallColor;
    }

    public int getLeftScore() {
        return leftScore;
    }

    public void setLeftScore(int leftScore) {
        this.leftScore = leftScore;
    }

    public String getLeftAvg() {
        return leftAvg;
    }

    public void setLeftAvg(String leftAvg) {
        this.leftAvg = leftAvg;
    }

    public int getLeftHr() {
        return leftHr;
    }

    public void setLeftHr(int leftHr) {
        this.leftHr = leftHr;
    }

    public int getLeftInningScore() {
        return leftInningScore;
    }

    public void setLeftInningScore(int leftInningScore) {
        this.leftInningScore = leftInningScore;
    }

    public String getRightMemCode() {
        return rightMemCode;
    }

    public void setRightMemCode(String rightMemCode) {
        this.rightMemCode = rightMemCode;
    }

    public int getRightCpCode() {
        return rightCpCode;
    }

    public void setRightCpCode(int rightCpCode) {
        this.rightCpCode = rightCpCode;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    public int getRightHandy() {
        return rightHandy;
    }

    public void setRightHandy(int rightHandy) {
        this.rightHandy = rightHandy;
    }

    public String getRightBallColor() {
        return rightBallColor;
    }

    public void setRightBallColor(String rightBallColor) {
        this.rightBallColor = rightBallColor;
    }

    public int getRightScore() {
        return rightScore;
    }

    public void setRightScore(int rightScore) {
        this.rightScore = rightScore;
    }

    public String getRightAvg() {
        return rightAvg;
    }

    public void setRightAvg(String rightAvg) {
        this.rightAvg = rightAvg;
    }

    public int getRightHr() {
        return rightHr;
    }

    public void setRightHr(int rightHr) {
        this.rightHr = rightHr;
    }

    public int getRightInningScore() {
        return rightInningScore;
    }

    public void setRightInningScore(int rightInningScore) {
        this.rightInningScore = rightInningScore;
    }

    public String getRealTimemovieYn() {
        return realTimemovieYn;
    }

    /**
     * Stores any string, with no check that it is Y or N.
     */
    public void setRealTimemovieYn(String realTimemovieYn) {
        this.realTimemovieYn = realTimemovieYn;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public String getPauseYn() {
        return pauseYn;
    }

    /**
     * Stores the value as given, including null, with no check on its content.
     */
    public void setPauseYn(String pauseYn) {
        this.pauseYn = pauseYn;
    }
}
