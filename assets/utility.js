/* Called by the app on article pages (HtmlReformatter, ArticleViewer, SmartWebViewer). */

/* size is a CSS size, e.g. '1.2em' */
function setFontSize(size) {
	document.body.style.fontSize = size;
}

/* Leaves room for the action bar laid over the page */
function setTopPadding(padding) {
	document.body.style.paddingTop = padding;
}

/* Keeps every picture within the page width */
function restrictImages() {
	var images = document.getElementsByTagName('img');
	var width = document.body.clientWidth;
	for (var i = 0; i < images.length; i++) {
		images[i].style.maxWidth = width + 'px';
		images[i].style.height = 'auto';
	}
}

/* Turns on the style sheet with this title ('light' or 'dark') and off the other titled ones */
function setActiveStyleSheet(title) {
	var links = document.getElementsByTagName('link');
	for (var i = 0; i < links.length; i++) {
		var link = links[i];
		if (link.getAttribute('rel').indexOf('stylesheet') != -1 && link.getAttribute('title')) {
			link.disabled = link.getAttribute('title') != title;
		}
	}
}
