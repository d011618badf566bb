/* Pictures that are not links (nor video thumbnails) open full size in the app's image viewer
   (imgpop: links) */
function setupImagePopup() {
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		var image = images[i];
		if (image.parentNode.nodeName != 'A' && image.className != 'youtubeimage') {
			image.className += ' popup';
			image.onclick = function () {
				window.location.href = 'imgpop:' + this.src;
			};
		}
	}
}
