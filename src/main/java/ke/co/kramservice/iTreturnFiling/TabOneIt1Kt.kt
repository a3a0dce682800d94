package ke.co.kramservice.iTreturnFiling
