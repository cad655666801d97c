/* The settings page: music folder chooser, policies on and off, genre choice. */
$(function () {
  $('.policy-toggle').click(function () {
    var panel = $(this).closest('.policy');
    var enabled = panel.find('input.enabled');
    var on = enabled.val() !== 'true';
    enabled.val(on ? 'true' : 'false');
    panel.find('.policy-on').toggle(on);
    panel.find('.policy-off').toggle(!on);
  });

  $('#allowableGenreSelect').change(function () {
    $('#allowableGenres').toggle($(this).val() === 'true');
  });
  $('.multiselect').multiselect({enableFiltering: true, maxHeight: 300});

  $('#folderTree').jstree({
    core: {
      data: {
        url: function (node) {
          return node.id === '#' ? '/api/library/filesystem/'
            : '/api/library/filesystem' + $.map(node.id.split('/'), encodeURIComponent).join('/');
        },
        dataType: 'json',
        headers: {Accept: 'application/json'}
      }
    }
  }).on('select_node.jstree', function (e, data) {
    $('#folder').val(data.node.li_attr.displayname || data.node.id);
  });
});
