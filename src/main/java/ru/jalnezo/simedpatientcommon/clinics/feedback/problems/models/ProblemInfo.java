/*
 * Mutable data holder for one reported problem: organisation and category ids, message text, a
 * timestamp kept as a string, its current state and its chat messages.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.ProblemStateHistory;

public class ProblemInfo {
    public long problemId;
    public int medorgId;
    public int categoryId;
    public String message;
    public String dateTime;
    public ProblemStateHistory state;

    public List<ChatMessage> messages;
}
