// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): download progress.
package org.maplibre.android.offline;

public class OfflineRegionStatus {
    private final long completedResourceCount, completedResourceSize, requiredResourceCount;

    OfflineRegionStatus(long completedCount, long completedSize, long requiredCount) {
        completedResourceCount = completedCount;
        completedResourceSize = completedSize;
        requiredResourceCount = requiredCount;
    }

    public long getCompletedResourceCount() { return completedResourceCount; }

    public long getCompletedResourceSize() { return completedResourceSize; }

    public long getRequiredResourceCount() { return requiredResourceCount; }

    /**
     * Zero required resources never counts as complete here; MapLibre only checks completed
     * against required.
     */
    public boolean isComplete() { return requiredResourceCount > 0 && completedResourceCount >= requiredResourceCount; }
}
