package com.app.urbanhello.events;

/**
 * The answer (yes / no) to the question dialog that had this code.
 */
public class SimpleQuestionEvent {
    int code;
    boolean answer;

    public SimpleQuestionEvent(int code, boolean answer) {
        this.code = code;
        this.answer = answer;
    }

    public int getCode() { return code; }
    public boolean getAnswer() { return answer; }
}
