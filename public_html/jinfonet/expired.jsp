<html><body><h1>Licence expired</h1><p>The licence of this server has expired.</p></body></html>
