/*
 * Mutable data holder pairing an integer id with a name.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

/**
 * Виды возможных проблем
 */

public class ProblemCategory {

    public int id;
    public String name;

}
