/* Page functions of the bliss web UI, called from the pages and from the server's JavaScript. */

/** Sets up the Ladda progress buttons not yet set up. */
function initLadda() {
  $('.ladda-button').not('[data-ladda-ready]').each(function () {
    $(this).attr('data-ladda-ready', 'true').ladda();
  });
}

/** Sets up the widgets of an album grid element after it was added or replaced. */
function reInitGridElement(el) {
  $(el).find('[data-toggle="popover"]').popover();
  initLadda();
}

function albumNameOf(el) {
  return $.trim($(el).find('.album-overview-summary-album-name').first().text()).toLowerCase();
}

/** Inserts the elements into the container, keeping the container's children ordered by album name. */
$.fn.insertInOrder = function (container) {
  return this.each(function () {
    var name = albumNameOf(this);
    var next = $(container).children().filter(function () {
      return albumNameOf(this) > name;
    }).first();
    if (next.length) {
      $(this).insertBefore(next);
    } else {
      $(this).appendTo(container);
    }
  });
};

/** File organisation pattern chosen from the list: 'custom' shows the custom pattern field. */
function updateHiddenFileOrgPatternFromChoice(value) {
  if (value === 'custom') {
    $('#customFolderFileStructure').show();
    $('#customFolderFileStructureHelp').show();
    $('#hiddenFolderFileStructure').val($('#customFolderFileStructure').val());
  } else {
    $('#customFolderFileStructure').hide();
    $('#customFolderFileStructureHelp').hide();
    $('#hiddenFolderFileStructure').val(value);
  }
}

function updateHiddenFileOrgPatternFromCustom(value) {
  $('#hiddenFolderFileStructure').val(value);
}

/** Shows what the settings just applied set going. */
function onActivateActivity() {
  $('#settingsActivity').slideDown();
}

var applyClicked = false;

$(function () {
  var grid = $('.js-masonry');
  if (grid.length) {
    grid.imagesLoaded(function () {
      grid.masonry({itemSelector: '.album-overview-grid-box', columnWidth: '.album-overview-grid-box', percentPosition: true});
    });
    // An album's why? box changes its height: lay the grid out again.
    grid.on('shown.bs.collapse hidden.bs.collapse', function () {
      grid.masonry('layout');
    });
  }
  initLadda();
});
