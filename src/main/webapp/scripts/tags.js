/* The tags page: a page of the library's files with their tags, editable in place. */
$(function () {
  var pageSize = 100, start = 0, total = 0;
  var grid = new Slick.Grid('#tagGrid', [], slickGridCols,
    {editable: true, autoEdit: false, enableCellNavigation: true, enableColumnReorder: false, forceFitColumns: false});
  // The grid learns its scroll position from scroll events: a click before that event would scroll it from a stale one.
  $('#tagGrid .slick-viewport').on('mousedown', function () { $(this).triggerHandler('scroll'); });

  function load() {
    $.ajax({url: '/api/storageNode', dataType: 'json', headers: {Accept: 'application/json'},
      data: {iDisplayStart: start, iDisplayLength: pageSize, query: $('#tagQuery').val()}})
      .done(function (page) {
        total = page.total;
        grid.setData(page.aaData);
        grid.invalidate();
        $('#tagPosition').text(total === 0 ? '0 of 0' : (start + 1) + ' - ' + Math.min(start + pageSize, total) + ' of ' + total);
      });
  }

  grid.onCellChange.subscribe(function (e, args) {
    var column = grid.getColumns()[args.cell];
    $.ajax({url: '/api/storageNode', type: 'POST', contentType: 'application/json', dataType: 'json',
      headers: {Accept: 'application/json'},
      data: JSON.stringify({value: args.item[column.field], sn: args.item.DT_RowId, tag: column.field})})
      .done(function () { $('#tagStatus').text('Saved'); })
      .fail(function (xhr) { $('#tagStatus').text('Not saved: ' + xhr.responseText); });
  });

  $('.chk-tag').change(function () {
    var columns = grid.getColumns(), id = $(this).val();
    if (this.checked) {
      columns.push(new Function('return ' + $(this).attr('data-colDef'))());
    } else {
      columns = $.grep(columns, function (c) { return c.id !== id; });
    }
    grid.setColumns(columns);
  });
  $('#tagPrev').click(function () { if (start > 0) { start = Math.max(0, start - pageSize); load(); } });
  $('#tagNext').click(function () { if (start + pageSize < total) { start += pageSize; load(); } });
  $('#tagQuery').change(function () { start = 0; load(); });
  load();
});
