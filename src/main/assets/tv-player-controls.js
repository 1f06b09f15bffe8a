// Document-start script for the player origin on TV: the remote's centre and media keys play or
// pause the page's video, and its left and right keys seek by ten seconds.
document.addEventListener('keydown', function (e) {
  var video = document.querySelector('video');
  if (!video) return;
  if (e.key === 'Enter' || e.key === 'MediaPlayPause' || e.key === ' ') {
    if (video.paused) { video.play(); } else { video.pause(); }
    e.preventDefault();
  } else if (e.key === 'ArrowLeft' || e.key === 'ArrowRight') {
    video.currentTime += e.key === 'ArrowLeft' ? -10 : 10;
    e.preventDefault();
  }
}, true);
