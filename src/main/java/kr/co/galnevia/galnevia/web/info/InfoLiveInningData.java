/*
 * Carries the live state of one inning for two players, numbered 1 and 2. For each player it holds
 * a code, inning score, total score, name, handicap, ball order and batting point, alongside the
 * inning number and whose turn it is. Fields that are never set read as 0, empty strings or false
 * rather than null. Only setResult changes its input: it takes a string and stores a boolean.
 */
package kr.co.galnevia.galnevia.web.info;

public class InfoLiveInningData {
    // 결과
    boolean result = false;

    // 회차
    int inning = 0;

    /**
     * The suffix 1 fields and the suffix 2 fields form parallel sets for the two players. Changing
     * one set usually means changing the other in step.
     */
    int cpCode1 = 0;
    int inningScore1 = 0;
    int score1 = 0;
    String cpName1 = "";
    int cpHandy1 = 0;
    String ballOrder1 = "";
    int battingPoint1 = 0;

    int cpCode2 = 0;
    int inningScore2 = 0;
    int score2 = 0;
    String cpName2 = "";
    int cpHandy2 = 0;
    String ballOrder2 = "";
    int battingPoint2 = 0;

    /**
     * Defaults to 0, and setTurn accepts any int without limiting it to the two player numbers.
     */
    int turn = 0;         //공격자


    public int getInning() {
        return inning;
    }

    public void setInning(int inning) {
        this.inning = inning;
    }

    public int getCpCode1() {
        return cpCode1;
    }

    public void setCpCode1(int cpCode1) {
        this.cpCode1 = cpCode1;
    }

    public int getInningScore1() {
        return inningScore1;
    }

    public void setInningScore1(int inningScore1) {
        this.inningScore1 = inningScore1;
    }

    public int getScore1() {
        return score1;
    }

    public void setScore1(int score1) {
        this.score1 = score1;
    }

    public String getCpName1() {
        return cpName1;
    }

    public void setCpName1(String cpName1) {
        this.cpName1 = cpName1;
    }

    public int getCpHandy1() {
        return cpHandy1;
    }

    public void setCpHandy1(int cpHandy1) {
        this.cpHandy1 = cpHandy1;
    }

    public String getBallOrder1() {
        return ballOrder1;
    }

    public void setBallOrder1(String ballOrder1) {
        this.ballOrder1 = ballOrder1;
    }

    public int getBattingPoint1() {
        return battingPoint1;
    }

    public void setBattingPoint1(int battingPoint1) {
        this.battingPoint1 = battingPoint1;
    }

    public int getCpCode2() {
        return cpCode2;
    }

    public void setCpCode2(int cpCode2) {
        this.cpCode2 = cpCode2;
    }

    public int getInningScore2() {
        return inningScore2;
    }

    public void setInningScore2(int inningScore2) {
        this.inningScore2 = inningScore2;
    }

    public int getScore2() {
        return score2;
    }

    public void setScore2(int score2) {
        this.score2 = score2;
    }

    public String getCpName2() {
        return cpName2;
    }

    public void setCpName2(String cpName2) {
        this.cpName2 = cpName2;
    }

    public int getCpHandy2() {
        return cpHandy2;
    }

    public void setCpHandy2(int cpHandy2) {
        this.cpHandy2 = cpHandy2;
    }

    public String getBallOrder2() {
        return ballOrder2;
    }

    public void setBallOrder2(String ballOrder2) {
        this.ballOrder2 = ballOrder2;
    }

    public int getBattingPoint2() {
        return battingPoint2;
    }

    public void setBattingPoint2(int battingPoint2) {
        this.battingPoint2 = battingPoint2;
    }

    /**
     * Returns the stored boolean, not the string that was passed to setResult.
     */
    public boolean getResult() {
        return result;
    }

    public void setResult(String result) {
        // Sets true only when the input exactly equals 성공; any other text, such as 실패 or the same
        // word with extra spaces, gives false. A null argument throws NullPointerException,
        // because equals is called on the argument itself.
        this.result = result.equals("성공");
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }
}
