/* A stand-in for jQuery: only $(window).load(fn) and $(window).resize(fn), the calls the article
   page makes. */
function $(target) {
	return {
		load: function (fn) {
			target.addEventListener('load', fn, false);
			return this;
		},
		resize: function (fn) {
			target.addEventListener('resize', fn, false);
			return this;
		}
	};
}
