// Document-start script for the film origins on TV: every link becomes reachable with the remote's
// arrow keys and shows an outline while focused.
document.addEventListener('DOMContentLoaded', function () {
  var style = document.createElement('style');
  style.textContent = 'a:focus{outline:3px solid #B35C00;outline-offset:2px;}';
  document.head.appendChild(style);
  document.querySelectorAll('a[href]').forEach(function (link) {
    if (!link.hasAttribute('tabindex')) link.setAttribute('tabindex', '0');
  });
});
