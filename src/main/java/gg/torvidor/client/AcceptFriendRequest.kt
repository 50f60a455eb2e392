package gg.torvidor.client

/** Accept an incoming friend request. */
class AcceptFriendRequest(private val activity: LauncherActivity, private val request: FriendRequest) : () -> Unit {
    /**
     * Passing true accepts; the call runs on whatever thread invokes this.
     */
    override fun invoke() { activity.api.friendAnswer(request.id, true) }
}
