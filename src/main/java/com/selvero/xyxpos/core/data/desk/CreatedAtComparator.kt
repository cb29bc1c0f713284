/*
 * Orders pending desk tasks by createdAtMillis ascending, so earlier-created tasks sort first.
 */
package com.selvero.xyxpos.core.data.desk

class CreatedAtComparator : Comparator<DeskStatusPendingTask> {
    override fun compare(first: DeskStatusPendingTask, second: DeskStatusPendingTask): Int =
        compareValues(first.createdAtMillis, second.createdAtMillis)
}
