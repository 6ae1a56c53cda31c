package com.mivorio.dev674155.app689954;

final class Audio213867$18 implements Runnable {
	final Audio213867 owner;
	final AudioItem audioItem;
	
	Audio213867$18(Audio213867 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelWaitForInfo();
		owner.cancelAutoPause();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = audioItem.description;
		owner.setButtonImages();
		owner.trackInfoVisible = true;
		owner.showDialog(2);
	}
}
