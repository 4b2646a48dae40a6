/*
 * Wraps a list of branches; the list is null until assigned.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.List;

public class BranchesDataModel {
    public List<BranchDataModel> branches;
}
